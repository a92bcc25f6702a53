package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Набор идентификаторов бродкастов из [DataStoreLocalAppPreferences.BROADCAST_NOTIFIED_IDS]:
 * значения обрезаются по краям, пустые отбрасываются; если ключа нет — пустой набор.
 */
class BroadcastNotifiedIdsFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>> {
    /**
     * Each collection wraps the collector anew and emits once per upstream Preferences, even when
     * the ids are unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(BroadcastNotifiedIdsCollector(collector))
    }
}
