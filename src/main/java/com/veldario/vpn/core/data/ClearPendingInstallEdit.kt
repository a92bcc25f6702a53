/*
 * Removes the pending-install APK path and version code together in one edit; removing a missing
 * key does nothing.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearPendingInstallEdit(preferences: MutablePreferences) {
    preferences.remove(DataStoreLocalAppPreferences.PENDING_INSTALL_APK_PATH)
    preferences.remove(DataStoreLocalAppPreferences.PENDING_INSTALL_VERSION_CODE)
}
