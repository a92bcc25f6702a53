/*
 * Exposes the FinalMask mode as a flow. Every collect call runs its own upstream collection and
 * maps each snapshot through a new FinalMaskModeCollector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

import com.veldario.vpn.core.model.FinalMaskMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FinalMaskModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<FinalMaskMode> {
    override suspend fun collect(collector: FlowCollector<FinalMaskMode>) {
        upstream.collect(FinalMaskModeCollector(collector))
    }
}
