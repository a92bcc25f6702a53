package com.veldario.vpn.ui.connection

import com.veldario.vpn.ui.design.HxTone

/**
 * Classification of a failed connection attempt for presentation.
 *
 * @param tone caution for network-state causes, alert for real failures.
 * @param tapAction what a tap does for this error.
 */
enum class ErrorKind(val tone: HxTone, val tapAction: ConnectTapAction) {
    /** VPN permission not granted — re-request. */
    PermissionDenied(HxTone.Caution, ConnectTapAction.Retry),
    /** "Always-on VPN" active — must be changed in system VPN settings. */
    AlwaysOnVpn(HxTone.Caution, ConnectTapAction.OpenVpnSettings),
    /** No network. Tapping opens system network settings. */
    Offline(HxTone.Caution, ConnectTapAction.OpenNetworkSettings),
    /** Subscription rejected. Refresh and retry. */
    SubscriptionRejected(HxTone.Alert, ConnectTapAction.RefreshAndRetry),
    /** Generic failure. */
    Generic(HxTone.Alert, ConnectTapAction.Retry),
    /** Tunnel engine not present in this build. */
    EngineMissing(HxTone.Alert, ConnectTapAction.Retry),
}
