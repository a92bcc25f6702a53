package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

// Falls back to empty preferences when reading the store fails with an I/O error.
internal suspend fun FlowCollector<Preferences>.vpnDisclosureAcceptedOnError(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        // Non-I/O errors are rethrown so the flow fails instead of reporting every key as absent.
        throw error
    }
}
