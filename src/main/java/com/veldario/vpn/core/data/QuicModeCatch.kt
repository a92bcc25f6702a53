/*
 * Recovers a Preferences flow from read failures: an IOException becomes one empty Preferences
 * emission with no keys set, and any other error is rethrown.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.quicModeCatch(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        throw error
    }
}
