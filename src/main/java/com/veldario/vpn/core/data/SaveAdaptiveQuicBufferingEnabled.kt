/*
 * Writes the given flag into mutable preferences under the adaptive QUIC buffering key.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveAdaptiveQuicBufferingEnabled(enabled: Boolean) {
    this[DataStoreLocalAppPreferences.ADAPTIVE_QUIC_BUFFERING] = enabled
}
