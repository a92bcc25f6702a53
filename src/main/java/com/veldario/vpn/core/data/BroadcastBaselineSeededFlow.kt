/*
 * Wraps a preferences flow so that each collect subscribes upstream once and runs every snapshot
 * through BroadcastBaselineSeededCollector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Флаг [DataStoreLocalAppPreferences.BROADCAST_BASELINE_SEEDED]; `false`, если ключ не задан.
 */
class BroadcastBaselineSeededFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream snapshot produces one emission, so equal flags in a row are all passed on.
        upstream.collect(BroadcastBaselineSeededCollector(collector))
    }
}
