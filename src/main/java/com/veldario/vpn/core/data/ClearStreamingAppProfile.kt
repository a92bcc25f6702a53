package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences.Companion.STREAMING_APP_PROFILES

/**
 * Removes the stored streaming profile for [pkg], if one exists. Writes nothing when the package
 * has no stored profile.
 */
internal fun clearStreamingAppProfile(preferences: MutablePreferences, pkg: String) {
  val current = StreamingAppProfiles.decode(preferences[STREAMING_APP_PROFILES])
  // Returning early skips the write, so a package with no profile leaves the stored encoded value
  // untouched.
  if (!current.containsKey(pkg)) return
  // The whole encoded map is rewritten without this key.
  preferences[STREAMING_APP_PROFILES] = StreamingAppProfiles.encode(current - pkg)
}
