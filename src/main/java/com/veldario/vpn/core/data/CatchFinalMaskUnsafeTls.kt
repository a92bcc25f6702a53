/*
 * Recovers a Preferences flow from an IOException by emitting empty Preferences, so readers see
 * defaults.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.catchFinalMaskUnsafeTls(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Non-I/O errors are rethrown unchanged.
        throw error
    }
}
