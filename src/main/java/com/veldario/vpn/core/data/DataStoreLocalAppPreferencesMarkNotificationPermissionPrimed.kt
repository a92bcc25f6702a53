/*
 * Sets the stored notification-permission-primed flag to true; nothing here clears it.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markNotificationPermissionPrimed() {
    this[DataStoreLocalAppPreferences.NOTIFICATION_PERMISSION_PRIMED] = true
}
