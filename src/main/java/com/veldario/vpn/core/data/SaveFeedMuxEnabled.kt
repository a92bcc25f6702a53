/*
 * Stores the feed mux flag in a preferences edit, replacing any earlier value.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveFeedMuxEnabled(enabled: Boolean) {
    this[DataStoreLocalAppPreferences.FEED_MUX_ENABLED] = enabled
}
