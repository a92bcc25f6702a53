package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; other errors propagate.
internal suspend fun FlowCollector<Preferences>.automaticSwitchEnabledCatch(error: Throwable) {
    if (error is IOException) {
        // Emitting keeps the flow alive after an I/O failure, with all keys absent.
        emit(emptyPreferences())
    } else {
        // Only IOException is absorbed; anything else ends the flow with its error.
        throw error
    }
}
