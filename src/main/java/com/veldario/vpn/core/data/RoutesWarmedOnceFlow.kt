/*
 * Exposes the routes-warmed-once flag from a preferences stream as a stream of booleans.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class RoutesWarmedOnceFlow(
    private val flow: Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    /**
     * Emits once per upstream snapshot, so an unchanged flag repeats whenever other keys change.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) =
        flow.collect(RoutesWarmedOnceFlowCollector(collector))
}
