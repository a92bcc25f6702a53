/*
 * Saves the selected subscription id and profile id into the caller's MutablePreferences. They are
 * written as a pair, so both keys are overwritten on each call.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveSelectedVpnProfile(
    preferences: MutablePreferences,
    normalizedSubscriptionId: String,
    normalizedProfileId: String
) {
    preferences[DataStoreLocalAppPreferences.SELECTED_VPN_SUBSCRIPTION_ID] = normalizedSubscriptionId
    preferences[DataStoreLocalAppPreferences.SELECTED_VPN_PROFILE_ID] = normalizedProfileId
}
