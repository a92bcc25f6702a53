/*
 * Writes the streaming rank flag into the caller's MutablePreferences, replacing any earlier
 * value.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveStreamingRankEnabled(
    preferences: MutablePreferences,
    enabled: Boolean
) {
    preferences[DataStoreLocalAppPreferences.STREAMING_RANK_ENABLED] = enabled
}
