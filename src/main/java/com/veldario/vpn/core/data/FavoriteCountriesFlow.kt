/*
 * Adapts a DataStore Preferences stream into a stream of favorite country code sets. Each snapshot
 * is decoded by FavoriteCountriesFlowCollector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteCountriesFlow(private val flow: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(FavoriteCountriesFlowCollector(collector))
    }
}
