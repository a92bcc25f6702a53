/*
 * Recovers a preferences flow from an IOException by emitting empty preferences, and rethrows
 * every other error.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.serversManualModeCatch(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Cancellation and runtime exceptions are not IOException, so they end the flow here.
        throw error
    }
}
