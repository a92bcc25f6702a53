package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

/**
 * How a location row relates to the tunnel: a dot tone and, where set, a short [LocationsCopy] word.
 */
enum class LocationLink(
    val tone: HxTone?,
    /** The word shown after the dot; null renders nothing. */
    val word: Copy?,
) {
    None(null, null),
    /**
     * Selected is not active, so its Idle tone never overrides reachability in LocationItem.tone,
     * and it has no short word.
     */
    Selected(HxTone.Idle, LocationsCopy.linkSelected),
    Connecting(HxTone.Working, LocationsCopy.linkConnecting),
    Live(HxTone.Working, LocationsCopy.linkLive),
    Verified(HxTone.Verified, LocationsCopy.linkVerified),
    Recovering(HxTone.Caution, LocationsCopy.linkRecovering);

    /** True while the tunnel is being brought up, is up, or is recovering for this row. */
    val active: Boolean get() = this == Connecting || this == Live || this == Verified || this == Recovering

    /** The short word for the link state; null when there is none. */
    val shortWord: Copy?
        get() = when (this) {
            Connecting -> LocationsCopy.linkShortConnecting
            Live, Verified -> LocationsCopy.linkShortConnected
            Recovering -> LocationsCopy.linkShortRecovering
            else -> null
        }

    companion object {
        fun of(state: ConnectionState, matches: Boolean): LocationLink = when {
            // Checked first, so a row that does not match is None in every connection state.
            !matches -> None
            state == ConnectionState.Choosing ||
                state == ConnectionState.Preparing ||
                state == ConnectionState.Connecting -> Connecting
            // Verifying shows as Live. Only Connected becomes Verified.
            state == ConnectionState.Verifying -> Live
            state == ConnectionState.Connected -> Verified
            // A kill-switch block is shown as recovery, not as an unreachable row.
            state == ConnectionState.Reconnecting ||
                state == ConnectionState.KillSwitchBlocked -> Recovering
            else -> Selected
        }
    }
}
