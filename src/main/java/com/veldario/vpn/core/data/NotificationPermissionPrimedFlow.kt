/*
 * Turns a flow of DataStore Preferences into a Boolean flow by collecting it through
 * NotificationPermissionPrimedFlowCollector, one value per snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationPermissionPrimedFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Each collect call starts a fresh upstream collection, and upstream errors propagate
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = flow.collect(
        NotificationPermissionPrimedFlowCollector(
            collector,
        ),
    )
}
