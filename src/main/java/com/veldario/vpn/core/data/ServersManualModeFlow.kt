/*
 * Reads the servers manual-mode setting from each upstream preferences snapshot as a Boolean flow.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServersManualModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key reads as false; every snapshot emits, even when unchanged.
        upstream.collect { prefs ->
            collector.emit(prefs[DataStoreLocalAppPreferences.SERVERS_MANUAL_MODE] ?: false)
        }
    }
}
