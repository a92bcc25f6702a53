/*
 * Turns a stream of preferences snapshots into a stream of feed mux enabled flags.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class FeedMuxFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Each snapshot yields one value, and an unset key reads as false.
        source.collect { p -> collector.emit(p[DataStoreLocalAppPreferences.FEED_MUX_ENABLED] ?: false) }
    }
}
