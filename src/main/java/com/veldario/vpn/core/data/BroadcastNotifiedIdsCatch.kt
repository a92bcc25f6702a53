package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; other errors propagate.
internal suspend fun FlowCollector<Preferences>.broadcastNotifiedIdsCatch(error: Throwable) {
    if (error is IOException) {
        // On I/O failure, readers see no stored notified ids at all.
        emit(emptyPreferences())
    } else {
        // Swallowing non-I/O errors here would hide cancellation and bugs.
        throw error
    }
}
