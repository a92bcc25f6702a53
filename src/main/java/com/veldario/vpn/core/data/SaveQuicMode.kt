/*
 * Writes the given QUIC mode string, exactly as passed, into the caller's MutablePreferences.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveQuicMode(
    preferences: MutablePreferences,
    normalized: String
) {
    preferences[DataStoreLocalAppPreferences.QUIC_MODE] = normalized
}
