/*
 * Reads the pending install version code from each preferences snapshot and passes it on
 * unchanged.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PendingInstallVersionCodeCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is read as 0, so downstream cannot tell an unset code from a stored zero.
        val versionCode = value[DataStoreLocalAppPreferences.PENDING_INSTALL_VERSION_CODE] ?: 0
        downstream.emit(versionCode)
    }
}
