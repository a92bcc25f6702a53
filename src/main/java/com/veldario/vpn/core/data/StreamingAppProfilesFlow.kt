/*
 * Presents a Preferences flow as a map flow; each collect call runs its own upstream collection
 * and routes values through StreamingAppProfilesCollector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exposes the streaming-app profiles map as [Flow].
 */
internal class StreamingAppProfilesFlow(
    private val flow: Flow<Preferences>,
) : Flow<Map<String, String>> {

    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        flow.collect(StreamingAppProfilesCollector(collector))
    }
}
