package com.veldario.vpn.ui.wing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.connection.DisabledReason
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.LocalAppLanguage
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.wing.guest.GateGuest

/** The wing states mirror the connection states by name. */
fun ConnectionState.toWingState(): VeldarioWingState = VeldarioWingState.valueOf(name)

/** Binds a [ConnectionStatus] to the wing and turns taps back into [ConnectTapAction]s. */
@Composable
fun VeldarioWing(
    status: ConnectionStatus,
    onAction: (ConnectTapAction) -> Unit,
    modifier: Modifier = Modifier,
    reducedMotion: Boolean = rememberWingReducedMotion(),
    playIntro: Boolean = true,
    showStage: Boolean = true,
    guest: GateGuest? = null,
) {
    val language = LocalAppLanguage.current
    val persian = language == AppLanguage.Fa
    // Copy is rebuilt only when the status changes, not on every recomposition.
    val entry = remember(status) { ConnectionCopy.of(status) }
    val action = status.tapAction
    // The tap lambda reads this, so it always calls the latest onAction even if an older lambda is
    // still held.
    val currentOnAction by rememberUpdatedState(onAction)
    val total = status.routeTotal ?: 0
    // While loading, the wing rests instead of showing the real state.
    val state = if (status.disabledReason == DisabledReason.Loading) {
        VeldarioWingState.Disconnected
    } else {
        // valueOf throws IllegalArgumentException if a connection state has no wing state of the
        // same name.
        status.state.toWingState()
    }
    // With no action, null is passed as the tap.
    val tap = if (action == ConnectTapAction.None) {
        null
    } else {
        WingTap(entry.wingActionLabel.resolve(language), action.feel(), { currentOnAction(action) })
    }
    // Arguments are positional, so their order must match WingHost's parameters.
    WingHost(
        state,
        tap,
        WingLabels.name(persian),
        entry.title.resolve(language),
        modifier,
        if (total > 0) total else 0,
        ((status.routeAttempt ?: 1) - 1).coerceAtLeast(0),
        reducedMotion,
        playIntro,
        showStage,
        true,
        // Only error and disabled states take their accent from the tone.
        when (status.state) {
            ConnectionState.Error, ConnectionState.Disabled -> when (status.tone) {
                HxTone.Caution -> WingAccent.Caution
                HxTone.Alert -> WingAccent.Alert
                else -> WingAccent.State
            }
            else -> WingAccent.State
        },
        guest,
    )
}

/** How a tap on the wing should feel for the given action. */
fun ConnectTapAction.feel(): TapFeel = when (this) {
    // Both start the tunnel, so they share a feel; the two below both stop it.
    ConnectTapAction.Connect, ConnectTapAction.Retry -> TapFeel.Engage
    ConnectTapAction.Disconnect, ConnectTapAction.Cancel -> TapFeel.Release
    else -> TapFeel.Redirect
}
