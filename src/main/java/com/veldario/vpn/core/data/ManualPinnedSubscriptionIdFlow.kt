/*
 * Turns each preferences snapshot into the manually pinned subscription id, or null when none is
 * set.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManualPinnedSubscriptionIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            val raw = prefs[DataStoreLocalAppPreferences.MANUAL_PINNED_SUBSCRIPTION_ID]
            // A blank stored id counts as no pinned subscription.
            val id = raw?.trim()?.takeIf { it.isNotBlank() }
            // Emits for every upstream snapshot: a stored "  abc " emits "abc", while "   " or a
            // missing key emits null.
            collector.emit(id)
        }
    }
}
