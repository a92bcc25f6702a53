package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapuje strumień [Preferences] na zdekodowaną mapę ostatnich adresów IP wyjścia.
 */
class LastExitIpsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Map<String, String>> {
    /**
     * Each collection subscribes to upstream anew, and every snapshot emits a freshly decoded map,
     * repeats included.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(LastExitIpsCollector<Any?>(collector))
    }
}
