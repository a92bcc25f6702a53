/*
 * Recovers a preferences flow from I/O failures by emitting an empty snapshot in place of the
 * stored data.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

internal suspend fun kotlinx.coroutines.flow.FlowCollector<Preferences>.streamingRankEnabledOnError(
    error: Throwable,
) {
    // Non-IOException errors are rethrown, so only read failures are masked.
    when (error) {
        is IOException -> emit(emptyPreferences())
        else -> throw error
    }
}
