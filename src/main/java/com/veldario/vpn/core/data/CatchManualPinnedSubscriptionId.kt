/*
 * Converts an IOException from a Preferences flow into one empty Preferences value, so reads yield
 * defaults.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.catchManualPinnedSubscriptionId(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Non-I/O errors are rethrown and end the flow.
        throw error
    }
}
