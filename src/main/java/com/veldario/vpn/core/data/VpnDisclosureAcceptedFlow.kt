/*
 * Exposes the disclosure-accepted preference as a Boolean flow that emits once per upstream
 * preferences snapshot, even when the value is unchanged.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VpnDisclosureAcceptedFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Comparing with true maps both a missing key and false to false.
        upstream.collect { preferences ->
            collector.emit(preferences[DataStoreLocalAppPreferences.VPN_DISCLOSURE_ACCEPTED] == true)
        }
    }
}
