/*
 * Records whether FinalMask is on by writing the flag into the given preferences edit.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveFinalMaskEnabled(enabled: Boolean) {
    this[DataStoreLocalAppPreferences.FINALMASK_ENABLED] = enabled
}
