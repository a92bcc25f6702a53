package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences.Companion.INSTALL_ID
import java.util.UUID

/**
 * Returns the stored install id, creating + persisting a new random one when none (or only a
 * blank one) is stored.
 */
internal fun ensureInstallId(preferences: MutablePreferences): String {
  // A padded id is returned trimmed but stays padded in storage; whitespace-only values get
  // replaced.
  val existing = preferences[INSTALL_ID]?.trim()?.takeIf { it.isNotBlank() }
  if (existing != null) return existing
  val id = UUID.randomUUID().toString()
  preferences[INSTALL_ID] = id
  return id
}
