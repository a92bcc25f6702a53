package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

class SubscriptionAlertNotifiedIdsFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Ids differing only by surrounding spaces collapse: {" a", "a "} becomes {"a"}.
        val raw = value[DataStoreLocalAppPreferences.SUBSCRIPTION_ALERT_NOTIFIED_IDS]
        // Keeps only trimmed, non-blank ids; a missing entry yields an empty set.
        collector.emit(raw?.mapNotNull { it.trim().ifBlank { null } }?.toSet().orEmpty())
    }
}
