package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DataStoreLocalAppPreferencesMap31Collector(
    private val thisUnsafeFlow: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val it = value
        // An unset key reads as false, so the flag emits false until something stores true.
        val value = it[DataStoreLocalAppPreferences.FINALMASK_UNSAFE_TLS] ?: false
        thisUnsafeFlow.emit(value)
    }
}
