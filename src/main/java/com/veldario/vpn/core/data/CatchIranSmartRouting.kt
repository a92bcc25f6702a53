/*
 * On an IOException, emits empty Preferences so the flow continues with default values.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.catchIranSmartRouting(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Errors other than IOException are rethrown and end the flow.
        throw error
    }
}
