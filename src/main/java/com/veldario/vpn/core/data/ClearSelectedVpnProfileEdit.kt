/*
 * Removes the selected VPN subscription id and profile id together in one edit; removing a missing
 * key does nothing.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearSelectedVpnProfileEdit(preferences: MutablePreferences) {
    preferences.remove(DataStoreLocalAppPreferences.SELECTED_VPN_SUBSCRIPTION_ID)
    preferences.remove(DataStoreLocalAppPreferences.SELECTED_VPN_PROFILE_ID)
}
