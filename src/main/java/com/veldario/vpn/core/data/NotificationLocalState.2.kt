package com.veldario.vpn.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.preferencesDataStore

/**
 * Declared once at top level so every caller shares one delegate for this store name.
 */
private val Context.notificationStateDataStore: DataStore<Preferences> by preferencesDataStore(
    "veldario_notification_state",
)
