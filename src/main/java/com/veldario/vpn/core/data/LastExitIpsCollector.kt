/*
 * Turns a stream of Preferences snapshots into a stream of decoded exit-IP maps, one map per
 * snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import com.veldario.vpn.core.vpn.ExitIpMemory
import kotlinx.coroutines.flow.FlowCollector

class LastExitIpsCollector<T>(
    private val downstream: FlowCollector<Map<String, String>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored value is nullable when the key is absent, and it goes to decode unchecked.
        val map = ExitIpMemory.decode(value[DataStoreLocalAppPreferences.LAST_EXIT_IPS])
        downstream.emit(map)
    }
}
