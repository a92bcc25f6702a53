@file:JvmName("VeldarioWingStateKt")

package com.veldario.vpn.ui.wing

/** What a tap on the wing means right now. */
val VeldarioWingState.tapAction: WingTapAction
    get() = when (this) {
        // No else branch, so a new state will not compile until it is given an action.
        VeldarioWingState.Disconnected -> WingTapAction.Connect
        VeldarioWingState.Failed, VeldarioWingState.Error -> WingTapAction.Retry
        VeldarioWingState.Choosing, VeldarioWingState.Preparing,
        VeldarioWingState.Connecting -> WingTapAction.Cancel
        VeldarioWingState.Verifying, VeldarioWingState.Connected,
        VeldarioWingState.Reconnecting, VeldarioWingState.KillSwitchBlocked ->
            WingTapAction.Disconnect
        VeldarioWingState.Disconnecting -> WingTapAction.None
        VeldarioWingState.NeedsSubscription -> WingTapAction.AddSubscription
        VeldarioWingState.Disabled -> WingTapAction.ChooseLocation
    }

/** Main toggle: connect, retry, disconnect or cancel. */
fun WingTapAction.isToggle(): Boolean =
    this == WingTapAction.Connect || this == WingTapAction.Retry ||
        this == WingTapAction.Disconnect || this == WingTapAction.Cancel

/** Redirect: the tap sends the user to add a subscription or choose a location. */
fun WingTapAction.isRedirect(): Boolean =
    this == WingTapAction.AddSubscription || this == WingTapAction.ChooseLocation

/**
 * This when has an else, so any unlisted state, including Failed and Error, falls into Rest.
 * KillSwitchBlocked counts as Busy even though its tap disconnects.
 */
val VeldarioWingState.gateClass: GateClass
    get() = when (this) {
        VeldarioWingState.Choosing, VeldarioWingState.Preparing,
        VeldarioWingState.Connecting, VeldarioWingState.Reconnecting,
        VeldarioWingState.KillSwitchBlocked -> GateClass.Busy
        VeldarioWingState.Verifying, VeldarioWingState.Connected -> GateClass.Open
        VeldarioWingState.Disconnecting -> GateClass.Closing
        else -> GateClass.Rest
    }

/**
 * Whether moving between two states gives a beat. A move within one gate
 * class never does.
 */
fun beatsOnTransition(from: VeldarioWingState, to: VeldarioWingState): Boolean {
    if (from == to) return false
    val a = from.gateClass
    val b = to.gateClass
    if (a == b) return false
    // Examples: Connected to Reconnecting (Open to Busy) gives no beat. Disconnecting to
    // Disconnected (Closing to Rest) gives none either. Connecting to Disconnected (Busy to Rest)
    // does.
    return when (b) {
        // Entering Busy beats only from Rest or Closing, never from Open.
        GateClass.Busy -> a == GateClass.Rest || a == GateClass.Closing
        // Opening always beats.
        GateClass.Open -> true
        // Closing always beats, whatever preceded it.
        GateClass.Closing -> true
        // Only a return to Disconnected from Busy or Open beats.
        GateClass.Rest ->
            to == VeldarioWingState.Disconnected &&
                (a == GateClass.Busy || a == GateClass.Open)
    }
}
