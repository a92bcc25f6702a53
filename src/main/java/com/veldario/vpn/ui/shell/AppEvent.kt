package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.model.VpnProfile
import java.io.File

/**
 * One-shot side effects that need an Activity: start or stop the VPN, open a URI, hand a
 * profile to the OS (copy / share / external viewer), pick a receipt, install an APK, and open
 * system settings.
 */
sealed interface AppEvent {
    /**
     * The whole plan travels in one event, so its handler receives every profile together rather
     * than one start per profile.
     */
    data class StartVpn(val plan: List<VpnProfile>) : AppEvent

    data object StopVpn : AppEvent

    /**
     * fallbackUri defaults to null, so a caller may send a single target with no alternative.
     */
    data class OpenUri(val uri: String, val fallbackUri: String? = null) : AppEvent

    data class CopyConfig(val profile: VpnProfile) : AppEvent

    data class ShareConfig(val profile: VpnProfile) : AppEvent

    data class OpenConfigExternally(val profile: VpnProfile) : AppEvent

    data object PickReceipt : AppEvent

    /**
     * Both expected values default to null, so callers may send an APK without a size or digest.
     */
    data class InstallApk(
        val apk: File,
        val expectedSize: Long? = null,
        val expectedSha256: String? = null,
    ) : AppEvent

    /** Opens the system settings screen for [action]. */
    data class OpenSystemSettings(val action: SystemAction) : AppEvent

    /** Opens the notification settings. */
    data object OpenNotificationSettings : AppEvent
}

/** Whether this destination is drawn over the home content rather than replacing the active tab. */
internal fun AppDestination.isOverlay(): Boolean =
    this is AppDestination.Import ||
        this == AppDestination.SpeedTest ||
        this is AppDestination.RenewHandoff ||
        this == AppDestination.Update ||
        this == AppDestination.Gift
