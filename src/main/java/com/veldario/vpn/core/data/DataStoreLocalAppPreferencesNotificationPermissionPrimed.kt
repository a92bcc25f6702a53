package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; any other error is rethrown.
internal suspend fun FlowCollector<Preferences>.notificationPermissionPrimedCatch(error: Throwable) {
    // A failed read shows the primed flag as absent, not set.
    if (error is IOException) emit(emptyPreferences()) else throw error
}
