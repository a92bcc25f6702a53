/*
 * Keeps a Preferences flow alive through IO read failures by emitting empty preferences instead,
 * while any other error propagates.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/** Reading recovery for the Feed-MUX flag — see [favoriteCountriesCatch]. */
internal suspend fun FlowCollector<Preferences>.feedMuxEnabledCatch(error: Throwable) {
  if (error is IOException) {
    // With empty preferences, every key lookup downstream returns null.
    emit(emptyPreferences())
  } else {
    throw error
  }
}
