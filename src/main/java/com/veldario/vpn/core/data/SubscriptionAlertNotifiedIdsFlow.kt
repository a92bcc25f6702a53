/*
 * Exposes the stored set of notified subscription-alert ids as a stream, cleaned on each snapshot
 * by the matching collector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class SubscriptionAlertNotifiedIdsFlow(
    private val flow: Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Set<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) =
        flow.collect(SubscriptionAlertNotifiedIdsFlowCollector(collector))
}
