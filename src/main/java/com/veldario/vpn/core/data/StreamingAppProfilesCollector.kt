/*
 * Emits one decoded profiles map per Preferences snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes [DataStoreLocalAppPreferences.STREAMING_APP_PROFILES] preferences into a map.
 */
internal class StreamingAppProfilesCollector(
    private val downstream: FlowCollector<Map<String, String>>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // The lookup yields null when the key is unset, and decode receives that null as is.
        downstream.emit(
            StreamingAppProfiles.decode(
                value[DataStoreLocalAppPreferences.STREAMING_APP_PROFILES],
            ),
        )
    }
}
