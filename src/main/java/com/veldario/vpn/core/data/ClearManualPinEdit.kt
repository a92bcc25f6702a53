/*
 * Removes the manual-pin subscription id and route key together in one edit; removing a missing
 * key does nothing.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearManualPinEdit(preferences: MutablePreferences) {
    preferences.remove(DataStoreLocalAppPreferences.MANUAL_PINNED_SUBSCRIPTION_ID)
    preferences.remove(DataStoreLocalAppPreferences.MANUAL_PINNED_ROUTE_KEY)
}
