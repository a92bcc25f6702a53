/*
 * Recovers a Preferences flow from read failures: an IOException emits empty Preferences, so each
 * key reads as absent; every other throwable is rethrown to the collector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.pendingInstallVersionCodeCatch(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        throw error
    }
}
