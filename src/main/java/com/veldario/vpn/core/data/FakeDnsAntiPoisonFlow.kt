/*
 * Exposes the fake-DNS anti-poison setting from a DataStore preferences stream: collecting the
 * wrapper collects the source, and each snapshot is mapped to one Boolean sent downstream.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FakeDnsAntiPoisonFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(FakeDnsAntiPoisonCollector<Boolean>(collector))
    }
}

class FakeDnsAntiPoisonCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A snapshot without the key yields false, so the setting reads as off until it is stored.
        collector.emit(value[DataStoreLocalAppPreferences.FAKE_DNS_ANTI_POISON] ?: false)
    }
}
