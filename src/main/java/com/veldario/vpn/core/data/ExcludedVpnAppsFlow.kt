/*
 * Maps each upstream preferences snapshot to the excluded-apps set and emits it, so every upstream
 * emission yields one set.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExcludedVpnAppsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Entries are trimmed and blank ones dropped, so " a " and "a" collapse to one element; a
        // missing key gives an empty set.
        upstream.collect { preferences ->
            collector.emit(
                preferences[DataStoreLocalAppPreferences.EXCLUDED_VPN_APPS]
                    ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
                    ?.toSet()
                    ?: emptySet()
            )
        }
    }
}
