/*
 * Drives a caller-owned check-mark seat value to 1, suspending until the motion settles.
 */
package com.veldario.vpn.ui.help

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.veldario.vpn.ui.design.VeldarioMotion

/** The check-mark seat: spatial-hero motion. */
internal suspend fun animateSeat(seat: Animatable<Float, AnimationVector1D>) {
    // Starts from the seat's current value.
    seat.animateTo(1f, VeldarioMotion.spatialHero())
}
