/*
 * Adapts a preferences flow into a flow of version codes by collecting the source through a fresh
 * mapping collector on each collect.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingInstallVersionCodeFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Duplicate snapshots are not filtered out, so the same code may be emitted repeatedly.
        source.collect(PendingInstallVersionCodeCollector(collector))
    }
}
