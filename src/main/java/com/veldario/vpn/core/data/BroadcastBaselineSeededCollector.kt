/*
 * Turns each preferences snapshot into the baseline-seeded flag and forwards it downstream.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BroadcastBaselineSeededCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is null, which is not equal to true, so it yields false.
        collector.emit(value[DataStoreLocalAppPreferences.BROADCAST_BASELINE_SEEDED] == true)
    }
}
