/*
 * Sets the stored routes-warmed-once flag to true; nothing here clears it.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markRoutesWarmedOnce() {
    this[DataStoreLocalAppPreferences.ROUTES_WARMED_ONCE] = true
}
