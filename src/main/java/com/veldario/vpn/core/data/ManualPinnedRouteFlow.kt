package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Presents a Preferences flow as a `String?` that tracks [DataStoreLocalAppPreferences.MANUAL_PINNED_ROUTE_KEY].
 */
internal class ManualPinnedRouteFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {

    /**
     * Each upstream Preferences emission yields one value, so repeated nulls or identical routes
     * are not dropped.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ManualPinnedRouteCollector(collector))
    }
}
