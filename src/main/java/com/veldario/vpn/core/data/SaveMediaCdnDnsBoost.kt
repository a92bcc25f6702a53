/*
 * Saves the media CDN DNS boost flag into a preferences edit, replacing any earlier value.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveMediaCdnDnsBoost(enabled: Boolean) {
    this[DataStoreLocalAppPreferences.MEDIA_CDN_DNS_BOOST] = enabled
}
