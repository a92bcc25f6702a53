/*
 * Updates a preferences edit in place by reading the stored favorites set and writing back a new
 * set with this code added or removed.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

// Flips the country's membership in the favorites set.
internal fun MutablePreferences.toggleFavoriteCountry(normalized: String) {
    // An unset key reads as an empty set, so the first toggle adds the code.
    val current = this[DataStoreLocalAppPreferences.FAVORITE_COUNTRIES].orEmpty()
    this[DataStoreLocalAppPreferences.FAVORITE_COUNTRIES] =
        if (normalized in current) current - normalized else current + normalized
}
