/*
 * Writes the FinalMask unsafe-TLS flag into a preferences edit, overwriting any earlier value.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveFinalMaskUnsafeTls(enabled: Boolean) {
    this[DataStoreLocalAppPreferences.FINALMASK_UNSAFE_TLS] = enabled
}
