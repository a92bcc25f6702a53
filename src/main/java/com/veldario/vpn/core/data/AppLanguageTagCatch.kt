package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; other errors propagate.
internal suspend fun FlowCollector<Preferences>.appLanguageTagCatch(error: Throwable) {
    if (error is IOException) {
        // An unreadable store then yields no stored language tag at all.
        emit(emptyPreferences())
    } else {
        // Non-I/O errors, including cancellation, must still reach the collector.
        throw error
    }
}
