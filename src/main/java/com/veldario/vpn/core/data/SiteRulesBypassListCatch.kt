/*
 * Error handler for a preferences flow that replaces I/O failures with an empty value and rethrows
 * everything else.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.siteRulesBypassListCatch(error: Throwable) {
    if (error is IOException) {
        // Every key looked up on this empty object yields null.
        emit(emptyPreferences())
    } else {
        throw error
    }
}
