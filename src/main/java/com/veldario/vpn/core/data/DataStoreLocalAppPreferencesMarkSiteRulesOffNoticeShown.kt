/*
 * Sets the stored site-rules-off notice flag to true; nothing here clears it.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markSiteRulesOffNoticeShown() {
    this[DataStoreLocalAppPreferences.SITE_RULES_OFF_NOTICE] = true
}
