/*
 * Turns each Preferences snapshot into exactly one pinned-route emission.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps [Preferences] to a trimmed, non-blank pinned route (or `null`).
 */
internal class ManualPinnedRouteCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Trimming before ifBlank makes a missing key, "" and "  " all emit null, while " x "
        // emits "x".
        downstream.emit(
            value[DataStoreLocalAppPreferences.MANUAL_PINNED_ROUTE_KEY]
                ?.trim()
                ?.ifBlank { null },
        )
    }
}
