/*
 * Maps each preferences snapshot to the stored unsafe-TLS flag and forwards it downstream, one
 * Boolean per snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FinalMaskUnsafeTlsCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is read as false.
        val unsafeTls = value[DataStoreLocalAppPreferences.FINALMASK_UNSAFE_TLS] ?: false
        downstream.emit(unsafeTls)
    }
}
