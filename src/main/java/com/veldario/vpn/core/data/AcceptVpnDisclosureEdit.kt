/*
 * Sets the stored VPN-disclosure-accepted flag to true within a mutable preferences edit.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun acceptVpnDisclosureEdit(preferences: MutablePreferences) {
    preferences[DataStoreLocalAppPreferences.VPN_DISCLOSURE_ACCEPTED] = true
}
