/*
 * Collector-side error handler for a preferences flow that replaces a read failure with an empty
 * snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

internal suspend fun kotlinx.coroutines.flow.FlowCollector<Preferences>.streamingAppProfilesOnError(
    error: Throwable,
) {
    // Only IOException is absorbed; any other error is rethrown and ends collection.
    when (error) {
        is IOException -> emit(emptyPreferences())
        else -> throw error
    }
}
