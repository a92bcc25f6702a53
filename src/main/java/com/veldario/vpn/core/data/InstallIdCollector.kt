/*
 * Forwards the install id from each preferences snapshot, or null when it is absent or blank.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class InstallIdCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // For example, " x " emits "x" and "  " emits null.
        collector.emit(value[DataStoreLocalAppPreferences.INSTALL_ID]?.trim()?.takeIf(String::isNotBlank))
    }
}
