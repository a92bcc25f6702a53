/*
 * Lists the connection states the UI can show, pairing each with a display tone and the action a
 * tap performs, and sorts them into busy and live groups.
 */
package com.veldario.vpn.ui.connection

import com.veldario.vpn.ui.design.HxTone

enum class ConnectionState(val tone: HxTone, val tapAction: ConnectTapAction) {
    Disconnected(HxTone.Idle, ConnectTapAction.Connect),
    NeedsSubscription(HxTone.Idle, ConnectTapAction.AddSubscription),
    Choosing(HxTone.Working, ConnectTapAction.Cancel),
    Preparing(HxTone.Working, ConnectTapAction.Cancel),
    Connecting(HxTone.Working, ConnectTapAction.Cancel),
    Verifying(HxTone.Working, ConnectTapAction.Disconnect),
    Connected(HxTone.Verified, ConnectTapAction.Disconnect),
    Reconnecting(HxTone.Caution, ConnectTapAction.Disconnect),
    KillSwitchBlocked(HxTone.Caution, ConnectTapAction.Disconnect),
    /**
     * Disconnecting is the only state whose tap does nothing.
     */
    Disconnecting(HxTone.Idle, ConnectTapAction.None),
    Failed(HxTone.Alert, ConnectTapAction.Retry),
    Disabled(HxTone.Idle, ConnectTapAction.ChooseLocation),
    Error(HxTone.Caution, ConnectTapAction.Retry);

    /**
     * Verifying is not busy but counts as live below, so no state is both busy and live.
     */
    val isBusy: Boolean
        get() = this == Choosing || this == Preparing || this == Connecting || this == Disconnecting

    /**
     * Every live state taps to Disconnect; Disconnected, NeedsSubscription, Failed, Disabled and
     * Error fall in neither group.
     */
    val isLive: Boolean
        get() = this == Verifying || this == Connected || this == Reconnecting || this == KillSwitchBlocked
}
