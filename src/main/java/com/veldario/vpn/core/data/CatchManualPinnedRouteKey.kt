/*
 * Swallows an IOException in a Preferences flow by emitting empty Preferences, so readers see
 * defaults.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.catchManualPinnedRouteKey(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Other errors are rethrown so the collector still fails.
        throw error
    }
}
