package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/** Falls back to empty preferences on an IO error while reading; rethrows anything else. */
internal suspend fun FlowCollector<Preferences>.favoriteCountriesCatch(error: Throwable) {
  // Only IOException is absorbed; cancellation and other errors keep propagating to the collector
  // unchanged.
  if (error is IOException) {
    emit(emptyPreferences())
  } else {
    throw error
  }
}
