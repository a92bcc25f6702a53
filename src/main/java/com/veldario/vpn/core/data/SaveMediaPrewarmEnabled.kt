/*
 * Writes the media prewarm flag into the caller's MutablePreferences, replacing any earlier value.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveMediaPrewarmEnabled(
    preferences: MutablePreferences,
    enabled: Boolean
) {
    preferences[DataStoreLocalAppPreferences.MEDIA_PREWARM_ENABLED] = enabled
}
