/*
 * Maps an IOException from a Preferences flow to a single empty Preferences emission, so readers
 * see defaults.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.catchLastExitIps(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Any non-I/O error is rethrown unchanged.
        throw error
    }
}
