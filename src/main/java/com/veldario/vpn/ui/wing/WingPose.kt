package com.veldario.vpn.ui.wing

/**
 * The target of every [WingAnimator] channel for one state and accent. Levels run 0..1; the
 * animator eases each channel toward its level.
 */
class WingPose(
    val open: Float = 0f,
    val ajar: Float = 0f,
    val ajarLevel: Float = 0f,
    val ajarAmp: Float = 0f,
    val doorFade: Float = 0f,
    val beyond: Float = 0f,
    val rays: Float = 0f,
    val gold: Float = 0f,
    val red: Float = 0f,
    val green: Float = 0f,
    val dim: Float = 0f,
    val lock: Float = 0f,
    val hollow: Float = 0f,
    val dots: Float = 0f,
    val pulse: Float = 0f,
    val breathes: Boolean = false,
) {
    /** Whether the pose runs an endless loop: the breath, the busy pulse or the ajar sway. */
    val hasAmbient: Boolean get() = breathes || pulse > 0f || ajar > 0f

    companion object {
        fun of(state: VeldarioWingState, accent: WingAccent): WingPose {
            val gold = if (accent == WingAccent.Caution) 1f else 0f
            val red = if (accent == WingAccent.Alert) 1f else 0f
            return when (state) {
                VeldarioWingState.Disconnected -> WingPose(breathes = true)
                VeldarioWingState.NeedsSubscription -> WingPose(hollow = 1f, breathes = true)
                VeldarioWingState.Disabled -> WingPose(dim = 1f, hollow = 1f, gold = gold, red = red)
                // The door stands ajar with light behind it while a route is sought.
                VeldarioWingState.Choosing, VeldarioWingState.Preparing ->
                    WingPose(ajar = 1f, ajarLevel = 0.12f, ajarAmp = 0.04f, beyond = 1f, pulse = 1f)
                VeldarioWingState.Connecting ->
                    WingPose(ajar = 1f, ajarLevel = 0.18f, ajarAmp = 0.06f, beyond = 1f, pulse = 1f, dots = 1f)
                VeldarioWingState.Reconnecting ->
                    WingPose(ajar = 1f, ajarLevel = 0.18f, ajarAmp = 0.06f, beyond = 1f, pulse = 1f, dots = 1f, gold = 1f)
                // Open, not yet green: the exit is still being checked.
                VeldarioWingState.Verifying ->
                    WingPose(open = 1f, doorFade = 1f, beyond = 1f, rays = 1f, pulse = 1f)
                VeldarioWingState.Connected ->
                    WingPose(open = 1f, doorFade = 1f, beyond = 1f, rays = 1f, green = 1f, breathes = true)
                // Doors shut and locked: nothing leaves until a route is back.
                VeldarioWingState.KillSwitchBlocked -> WingPose(lock = 1f, gold = 1f, pulse = 1f)
                VeldarioWingState.Disconnecting -> WingPose(pulse = 1f)
                VeldarioWingState.Failed -> WingPose(red = 1f)
                // Error takes its accent from the tone; with none it shows as caution.
                VeldarioWingState.Error ->
                    if (accent == WingAccent.State) WingPose(gold = 1f) else WingPose(gold = gold, red = red)
            }
        }
    }
}
