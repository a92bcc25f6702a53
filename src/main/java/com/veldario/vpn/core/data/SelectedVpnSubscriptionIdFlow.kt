/*
 * Exposes the selected subscription id as a flow that collects the Preferences flow through
 * SelectedVpnSubscriptionIdFlowCollector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedVpnSubscriptionIdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    /**
     * No catch or buffering is applied here, so upstream order and exceptions pass straight
     * through.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(
        SelectedVpnSubscriptionIdFlowCollector(
            collector,
        ),
    )
}
