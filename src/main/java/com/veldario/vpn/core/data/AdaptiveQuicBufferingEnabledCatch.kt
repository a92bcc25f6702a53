package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; other errors propagate.
internal suspend fun FlowCollector<Preferences>.adaptiveQuicBufferingEnabledCatch(error: Throwable) {
    if (error is IOException) {
        // Empty preferences make every key read as missing instead of failing the flow.
        emit(emptyPreferences())
    } else {
        // Rethrowing stops cancellation and non-I/O faults from looking like absent settings.
        throw error
    }
}
