/*
 * Exposes the pending install path as a flow of nullable strings, built from the preferences
 * source each time it is collected.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingInstallApkPathFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Suspends until the source completes, and every upstream snapshot produces exactly one
        // downstream value.
        source.collect(PendingInstallApkPathCollector(collector))
    }
}
