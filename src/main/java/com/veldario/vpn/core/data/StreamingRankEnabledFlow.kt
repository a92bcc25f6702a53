/*
 * Exposes the streaming rank setting as a Boolean stream. Each Preferences snapshot is decoded
 * through StreamingRankEnabledFlowCollector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StreamingRankEnabledFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(StreamingRankEnabledFlowCollector(collector))
    }
}
