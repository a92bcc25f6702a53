/*
 * Exposes the kill-switch preference as a Boolean flow, emitting once for each upstream
 * preferences snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VpnKillSwitchFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unset key defaults to false, so the kill switch reads as off until it is written.
        upstream.collect { preferences ->
            collector.emit(preferences[DataStoreLocalAppPreferences.VPN_KILL_SWITCH] ?: false)
        }
    }
}
