/*
 * Stores the fake-DNS anti-poison flag in a preferences edit, replacing any earlier value.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveFakeDnsAntiPoison(enabled: Boolean) {
    this[DataStoreLocalAppPreferences.FAKE_DNS_ANTI_POISON] = enabled
}
