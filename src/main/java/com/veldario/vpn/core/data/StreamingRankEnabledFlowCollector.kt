/*
 * Reads the streaming rank flag from each Preferences snapshot and forwards it downstream.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class StreamingRankEnabledFlowCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // An unset key defaults to true, so ranking is enabled until it is saved as false.
        collector.emit(prefs[DataStoreLocalAppPreferences.STREAMING_RANK_ENABLED] ?: true)
    }
}
