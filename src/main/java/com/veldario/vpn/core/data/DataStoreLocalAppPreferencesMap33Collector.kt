package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DataStoreLocalAppPreferencesMap33Collector(
    private val thisUnsafeFlow: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val it = value
        // An absent version code emits 0, so collectors cannot tell it apart from a stored 0.
        val value = it[DataStoreLocalAppPreferences.PENDING_INSTALL_VERSION_CODE] ?: 0
        thisUnsafeFlow.emit(value)
    }
}
