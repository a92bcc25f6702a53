/*
 * Replaces an IOException in a Preferences flow with one empty Preferences value, so reads yield
 * defaults.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.catchInstallId(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Every other error is rethrown to the collector.
        throw error
    }
}
