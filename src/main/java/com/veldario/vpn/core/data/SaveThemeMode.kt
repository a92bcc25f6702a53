/*
 * Writes the given theme mode string, exactly as passed, into the caller's MutablePreferences.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveThemeMode(
    preferences: MutablePreferences,
    normalized: String
) {
    preferences[DataStoreLocalAppPreferences.THEME_MODE] = normalized
}
