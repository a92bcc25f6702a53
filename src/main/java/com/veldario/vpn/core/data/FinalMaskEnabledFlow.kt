/*
 * Exposes the FinalMask enabled flag as a flow. Collecting it collects the preferences upstream
 * through FinalMaskEnabledCollector, with one emission per snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FinalMaskEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FinalMaskEnabledCollector(collector))
    }
}
