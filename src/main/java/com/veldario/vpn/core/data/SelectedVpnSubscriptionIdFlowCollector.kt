/*
 * Normalizes each Preferences snapshot into the selected subscription id, or null when none is
 * usable.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedVpnSubscriptionIdFlowCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Trimming happens before the blank check, so " s1 " emits "s1", while whitespace-only
        // values and an absent key both emit null.
        val subscriptionId = value[DataStoreLocalAppPreferences.SELECTED_VPN_SUBSCRIPTION_ID]
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        downstream.emit(subscriptionId)
    }
}
