/*
 * Handles preferences flow errors by emitting empty preferences for an IOException and rethrowing
 * everything else.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

internal suspend fun kotlinx.coroutines.flow.FlowCollector<Preferences>.subscriptionAlertNotifiedIdsOnError(
    error: Throwable,
) {
    // After an IOException, downstream readers see no keys at all.
    when (error) {
        is IOException -> emit(emptyPreferences())
        else -> throw error
    }
}
