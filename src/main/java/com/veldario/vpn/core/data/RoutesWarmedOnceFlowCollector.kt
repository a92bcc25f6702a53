/*
 * Maps each preferences snapshot to one boolean for the wrapped collector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

class RoutesWarmedOnceFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only a stored true gives true; an absent or false value gives false.
        collector.emit(value[DataStoreLocalAppPreferences.ROUTES_WARMED_ONCE] == true)
    }
}
