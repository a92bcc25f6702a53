package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the adaptive QUIC buffering flag, defaulting to `false` when unset.
 */
internal class AdaptiveQuicBufferingCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key emits false, so unset and an explicit false look identical downstream.
        downstream.emit(value[DataStoreLocalAppPreferences.ADAPTIVE_QUIC_BUFFERING] ?: false)
    }
}
