/*
 * Replaces the whole stored excluded-apps value with the given set of strings.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveExcludedApps(normalized: Set<String>) {
    this[DataStoreLocalAppPreferences.EXCLUDED_VPN_APPS] = normalized
}
