/*
 * Derives the media prewarm flag from a DataStore preferences stream: collecting the wrapper
 * collects the source and emits one Boolean for each snapshot it receives.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MediaPrewarmEnabledFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(MediaPrewarmEnabledCollector<Boolean>(collector))
    }
}

class MediaPrewarmEnabledCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the neighbouring flags, a missing key reads as true, so prewarm is on until
        // explicitly stored as false.
        collector.emit(value[DataStoreLocalAppPreferences.MEDIA_PREWARM_ENABLED] ?: true)
    }
}
