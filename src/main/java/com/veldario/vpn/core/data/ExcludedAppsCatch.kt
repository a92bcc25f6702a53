package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/** Falls back to empty preferences on an IO error; rethrows anything else. */
internal suspend fun FlowCollector<Preferences>.excludedAppsCatch(error: Throwable) {
  // Readers see defaults instead of a failed flow; other errors still propagate.
  if (error is IOException) emit(emptyPreferences()) else throw error
}
