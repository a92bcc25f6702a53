/*
 * Stores the IranSmartRouting flag in a preferences edit, overwriting whatever was saved before.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveIranSmartRouting(enabled: Boolean) {
    this[DataStoreLocalAppPreferences.IRAN_SMART_ROUTING] = enabled
}
