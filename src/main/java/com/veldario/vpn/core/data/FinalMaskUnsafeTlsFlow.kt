/*
 * Wraps a preferences flow so collectors get one Boolean per snapshot; no work happens until
 * collect is called.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FinalMaskUnsafeTlsFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call builds its own collector, so separate collectors share no state.
        source.collect(FinalMaskUnsafeTlsCollector(collector))
    }
}
