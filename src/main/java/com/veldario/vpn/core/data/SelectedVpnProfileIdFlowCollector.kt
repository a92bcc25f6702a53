/*
 * Normalizes each Preferences snapshot into the selected profile id, or null when none is usable.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedVpnProfileIdFlowCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Trimming happens before the blank check, so " p1 " emits "p1", while whitespace-only
        // values and an absent key emit null.
        val profileId = value[DataStoreLocalAppPreferences.SELECTED_VPN_PROFILE_ID]
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        downstream.emit(profileId)
    }
}
