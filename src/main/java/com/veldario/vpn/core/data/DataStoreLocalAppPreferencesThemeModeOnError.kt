package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

// Falls back to empty preferences when reading the store fails with an I/O error.
internal suspend fun FlowCollector<Preferences>.themeModeOnError(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Only I/O failures are absorbed; any other error is rethrown so real bugs still surface.
        throw error
    }
}
