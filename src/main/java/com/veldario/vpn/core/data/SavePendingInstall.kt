/*
 * Records a pending install by writing the given APK path and version code under two keys in the
 * caller's MutablePreferences. Both values are stored exactly as passed.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun savePendingInstall(
    preferences: MutablePreferences,
    normalized: String,
    versionCode: Int
) {
    preferences[DataStoreLocalAppPreferences.PENDING_INSTALL_APK_PATH] = normalized
    preferences[DataStoreLocalAppPreferences.PENDING_INSTALL_VERSION_CODE] = versionCode
}
