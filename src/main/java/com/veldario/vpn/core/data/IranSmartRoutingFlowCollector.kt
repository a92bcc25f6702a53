/*
 * Reads the Iran smart routing flag from each Preferences snapshot and emits it downstream.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class IranSmartRoutingFlowCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // An absent key emits true, so routing counts as on until it is stored as false.
        collector.emit(prefs[DataStoreLocalAppPreferences.IRAN_SMART_ROUTING] ?: true)
    }
}
