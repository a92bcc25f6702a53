/*
 * Exposes the Iran smart routing setting as a Boolean stream. On each collection it wraps the
 * downstream collector in IranSmartRoutingFlowCollector.
 */
package com.veldario.vpn.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class IranSmartRoutingFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(IranSmartRoutingFlowCollector(collector))
    }
}
