package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences.Companion.VPN_DISCLOSURE_ACCEPTED

/** Clears the VPN-disclosure acceptance flag by removing its key. */
internal fun clearVpnDisclosureAcceptance(preferences: MutablePreferences) {
  // After removal, reads of this key return null, as if never accepted.
  preferences.remove(VPN_DISCLOSURE_ACCEPTED)
}
