/*
 * Turns a Preferences flow's IOException into one empty Preferences value, so readers fall back to
 * defaults.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.catchFinalMaskMode(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Any other error is rethrown and fails the collector.
        throw error
    }
}
