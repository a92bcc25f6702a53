/*
 * Writes the servers manual-mode flag into the caller's MutablePreferences, replacing any earlier
 * value.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveServersManualMode(
    preferences: MutablePreferences,
    enabled: Boolean
) {
    preferences[DataStoreLocalAppPreferences.SERVERS_MANUAL_MODE] = enabled
}
