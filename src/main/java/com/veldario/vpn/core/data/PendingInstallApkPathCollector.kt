/*
 * Turns each preferences snapshot into the pending install path, emitting null when no usable path
 * is stored.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PendingInstallApkPathCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A blank stored path counts as no pending install
        val apkPath = value[DataStoreLocalAppPreferences.PENDING_INSTALL_APK_PATH]?.trim()?.takeIf { path -> path.isNotBlank() }
        // For example, "  /a.apk " becomes "/a.apk", while "   " or a missing key gives null, and
        // that null is still emitted rather than skipped.
        downstream.emit(apkPath)
    }
}
