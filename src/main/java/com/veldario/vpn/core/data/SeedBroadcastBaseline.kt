/*
 * Sets the broadcast-baseline-seeded flag to true within a preferences edit.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.seedBroadcastBaseline() {
    this[DataStoreLocalAppPreferences.BROADCAST_BASELINE_SEEDED] = true
}
