/*
 * Drives a caller-owned ring progress value to 1, suspending until the tween ends.
 */
package com.veldario.vpn.ui.help

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.veldario.vpn.ui.design.VeldarioMotion

/** The ring draws itself (750ms, emphasized decelerate). */
internal suspend fun animateRing(ring: Animatable<Float, AnimationVector1D>) {
    // Animation starts from the ring's current value rather than 0.
    ring.animateTo(1f, tween(750, easing = VeldarioMotion.emphasizedDecelerate))
}
