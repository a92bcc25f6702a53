/*
 * Writes the given flag into mutable preferences under the automatic switch key.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveAutomaticSwitchEnabled(enabled: Boolean) {
    this[DataStoreLocalAppPreferences.AUTOMATIC_SWITCH_ENABLED] = enabled
}
