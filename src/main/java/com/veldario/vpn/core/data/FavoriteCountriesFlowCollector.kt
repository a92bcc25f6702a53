/*
 * Turns each Preferences snapshot into a set of uppercase favorite country codes and sends it
 * downstream.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteCountriesFlowCollector<T>(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        val raw = prefs[DataStoreLocalAppPreferences.FAVORITE_COUNTRIES]
        // A missing key gives an empty set. Uppercasing with Locale.ROOT merges case variants, so
        // {"us", "US"} becomes {"US"}.
        val codes =
            raw
                ?.map { it.uppercase(Locale.ROOT) }
                ?.toSet()
                ?: emptySet()
        collector.emit(codes)
    }
}
