/*
 * Writes the kill-switch flag into a preferences object being edited, replacing any earlier value
 * stored under VPN_KILL_SWITCH.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveVpnKillSwitchEnabled(enabled: Boolean, preferences: MutablePreferences) {
    preferences[DataStoreLocalAppPreferences.VPN_KILL_SWITCH] = enabled
}
