package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/** Falls back to empty preferences on an IO error; rethrows anything else. */
internal suspend fun FlowCollector<Preferences>.fakeDnsAntiPoisonCatch(error: Throwable) {
  // An IO read failure becomes an empty snapshot, so every key reads as unset.
  if (error is IOException) emit(emptyPreferences()) else throw error
}
