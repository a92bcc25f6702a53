/*
 * Reads the automatic-switch setting from each upstream preferences snapshot as a Boolean flow.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutomaticSwitchEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per snapshot, even when the value is unchanged; a missing key gives false.
        upstream.collect { prefs ->
            collector.emit(prefs[DataStoreLocalAppPreferences.AUTOMATIC_SWITCH_ENABLED] ?: false)
        }
    }
}
