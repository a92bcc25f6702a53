/*
 * Turns each preferences snapshot into the FinalMask enabled flag for the wrapped collector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class FinalMaskEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as enabled, so true is emitted until false is stored.
        val enabled = value[DataStoreLocalAppPreferences.FINALMASK_ENABLED] ?: true
        downstream.emit(enabled)
    }
}
