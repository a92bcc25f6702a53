/*
 * Turns each Preferences snapshot into a theme mode string before sending it downstream.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Zawsze mapuje surowy odczyt prefs przez [normalizeSupportedThemeMode].
 */
class ThemeModeCollector<T>(private val downstream: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as null and reaches normalization unchanged, so that function decides
        // what is emitted.
        downstream.emit(normalizeSupportedThemeMode(value[DataStoreLocalAppPreferences.THEME_MODE]))
    }
}
