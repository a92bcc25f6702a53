/*
 * Saves a FinalMaskMode as its enum constant name in lowercase, so whatever reads this key back
 * must match lowercase text.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

import com.veldario.vpn.core.model.FinalMaskMode

internal fun MutablePreferences.saveFinalMaskMode(mode: FinalMaskMode) {
    this[DataStoreLocalAppPreferences.FINALMASK_MODE] = mode.name.lowercase()
}
