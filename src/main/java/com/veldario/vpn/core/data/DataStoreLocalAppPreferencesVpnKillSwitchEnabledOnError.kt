package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

// Falls back to empty preferences when reading the store fails with an I/O error.
internal suspend fun FlowCollector<Preferences>.vpnKillSwitchEnabledOnError(error: Throwable) {
    if (error is IOException) {
        // Every key then reads as absent, rather than the collector receiving the I/O exception.
        emit(emptyPreferences())
    } else {
        throw error
    }
}
