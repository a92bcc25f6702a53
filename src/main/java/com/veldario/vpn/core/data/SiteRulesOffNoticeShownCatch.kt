/*
 * Lets a preferences flow keep going after an IOException by emitting empty preferences, and
 * rethrows any other error.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.siteRulesOffNoticeShownCatch(error: Throwable) {
    if (error is IOException) {
        // No keys are present, so the downstream read sees no stored value.
        emit(emptyPreferences())
    } else {
        throw error
    }
}
