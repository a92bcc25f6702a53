/*
 * Exposes the app language tag as a flow. Each collect call starts its own upstream collection
 * through a new AppLanguageTagCollector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppLanguageTagFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AppLanguageTagCollector(collector))
    }
}
