package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

// Adds or removes the package from the set of apps excluded from the VPN.
internal fun MutablePreferences.toggleExcludedApp(
    excluded: Boolean,
    normalized: String,
) {
    // A missing key reads as an empty set. Adding a present package or removing an absent one
    // changes nothing.
    val current = this[DataStoreLocalAppPreferences.EXCLUDED_VPN_APPS].orEmpty()
    this[DataStoreLocalAppPreferences.EXCLUDED_VPN_APPS] = if (excluded) {
        current + normalized
    } else {
        current - normalized
    }
}
