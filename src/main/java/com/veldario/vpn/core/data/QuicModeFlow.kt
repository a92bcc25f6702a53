/*
 * Turns a stream of preferences snapshots into a stream of QUIC mode strings, one per snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class QuicModeFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // Falls back to "auto" when the normalizer returns null.
        source.collect { p -> collector.emit(normalizeSupportedQuicMode(p[DataStoreLocalAppPreferences.QUIC_MODE]) ?: "auto") }
    }
}
