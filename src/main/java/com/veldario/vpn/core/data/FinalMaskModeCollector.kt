/*
 * Converts each preferences snapshot into a FinalMaskMode and emits it downstream.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

import com.veldario.vpn.core.model.FinalMaskMode

import kotlinx.coroutines.flow.FlowCollector

internal class FinalMaskModeCollector(
    private val downstream: FlowCollector<FinalMaskMode>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored raw value may be null. normalizeFinalMaskMode resolves it, so downstream
        // always receives a non-null mode.
        val mode = normalizeFinalMaskMode(value[DataStoreLocalAppPreferences.FINALMASK_MODE])
        downstream.emit(mode)
    }
}
