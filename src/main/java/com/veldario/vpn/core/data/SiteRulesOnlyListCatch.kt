/*
 * Replaces an IOException from a preferences flow with empty preferences, and rethrows every other
 * throwable.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.siteRulesOnlyListCatch(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Any non-I/O error, including cancellation, reaches the collector.
        throw error
    }
}
