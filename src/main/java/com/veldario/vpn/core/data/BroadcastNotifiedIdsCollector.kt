/*
 * Converts each preferences snapshot into a cleaned set of notified broadcast ids and passes it to
 * the wrapped collector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BroadcastNotifiedIdsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Entries are trimmed before the blank check and toSet merges duplicates, so {" a ", "a",
        // "  "} becomes {"a"}.
        collector.emit(
            value[DataStoreLocalAppPreferences.BROADCAST_NOTIFIED_IDS]
                ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
                ?.toSet()
                ?: emptySet(),
        )
    }
}
