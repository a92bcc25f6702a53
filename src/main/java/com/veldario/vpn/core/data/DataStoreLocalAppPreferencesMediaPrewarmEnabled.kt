package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; any other error is rethrown.
internal suspend fun FlowCollector<Preferences>.mediaPrewarmEnabledCatch(error: Throwable) {
    // After an IOException, collectors see empty preferences, so every value reads as unset.
    if (error is IOException) emit(emptyPreferences()) else throw error
}
