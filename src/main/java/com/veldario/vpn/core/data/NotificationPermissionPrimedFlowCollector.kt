/*
 * Maps each Preferences snapshot to whether the notification-permission-primed flag is set.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationPermissionPrimedFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as null, and null == true is false, so an unset flag emits false.
        downstream.emit(value[DataStoreLocalAppPreferences.NOTIFICATION_PERMISSION_PRIMED] == true)
    }
}
