package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; other errors propagate.
internal suspend fun FlowCollector<Preferences>.broadcastBaselineSeededCatch(error: Throwable) {
    if (error is IOException) {
        // Substituting empty preferences means the baseline reads as not seeded after I/O
        // failures.
        emit(emptyPreferences())
    } else {
        // Other failures, cancellation included, are rethrown unchanged to the collector.
        throw error
    }
}
