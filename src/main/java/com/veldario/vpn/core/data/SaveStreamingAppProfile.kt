/*
 * Decodes the stored streaming app profiles, adds the pairing of pkg with subId, then encodes the
 * result and writes it back under the same key.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveStreamingAppProfile(
    preferences: MutablePreferences,
    pkg: String,
    subId: String
) {
    val current = StreamingAppProfiles.decode(
        preferences[DataStoreLocalAppPreferences.STREAMING_APP_PROFILES]
    )
    preferences[DataStoreLocalAppPreferences.STREAMING_APP_PROFILES] =
        StreamingAppProfiles.encode(current + (pkg to subId))
}
