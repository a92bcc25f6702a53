/*
 * Saves a manual subscription pin as its id, plus a route key when one is given.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveManualPin(normalizedId: String, normalizedKey: String?) {
    this[DataStoreLocalAppPreferences.MANUAL_PINNED_SUBSCRIPTION_ID] = normalizedId
    if (normalizedKey != null) {
        this[DataStoreLocalAppPreferences.MANUAL_PINNED_ROUTE_KEY] = normalizedKey
    } else {
        // A null key clears the route key from any earlier pin, so an old route is not paired with
        // the new id.
        remove(DataStoreLocalAppPreferences.MANUAL_PINNED_ROUTE_KEY)
    }
}
