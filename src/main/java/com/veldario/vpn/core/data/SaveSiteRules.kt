/*
 * Saves the site rules into the caller's MutablePreferences: a bypass string, an only string and
 * the key of the rules mode.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences
import com.veldario.vpn.core.model.SiteRulesMode

internal suspend fun saveSiteRules(
    preferences: MutablePreferences,
    bypass: String,
    only: String,
    mode: SiteRulesMode
) {
    // An empty bypass or only value removes its key rather than storing an empty entry. The mode
    // is written on every call.
    if (bypass.isEmpty()) preferences.remove(DataStoreLocalAppPreferences.SITE_RULES_BYPASS)
    else preferences[DataStoreLocalAppPreferences.SITE_RULES_BYPASS] = bypass
    if (only.isEmpty()) preferences.remove(DataStoreLocalAppPreferences.SITE_RULES_ONLY)
    else preferences[DataStoreLocalAppPreferences.SITE_RULES_ONLY] = only
    preferences[DataStoreLocalAppPreferences.SITE_RULES_MODE] = mode.key
}
