package com.veldario.vpn.ui.design

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Immutable

/**
 * Resolved, cheap motion-capability flags.
 */
@Immutable
data class MotionPolicy(
    val reduceMotion: Boolean = false,
    val lowPowerDevice: Boolean = false,
) {
    /** Ambient perpetual loops. */
    val allowAmbientLoops: Boolean get() = !reduceMotion

    /** Particle systems — disabled under reduce-motion or on low-power devices. */
    val allowParticles: Boolean get() = !reduceMotion && !lowPowerDevice

    /** List enter/stagger animations. Low power does NOT disable stagger — only reduce-motion does. */
    val allowStagger: Boolean get() = !reduceMotion

    /** The full spec under the default policy; under reduce-motion it is replaced by a short
     *  fade when [fadeInstead] is set, otherwise by an instant snap. */
    fun <T> spec(full: AnimationSpec<T>, fadeInstead: Boolean = false): AnimationSpec<T> =
        if (!reduceMotion) full else if (fadeInstead) tween(durationMillis = 150) else snap()

    companion object {
        // Enables ambient loops, particles and stagger, and spec() returns the full spec
        // unchanged.
        val Full = MotionPolicy(reduceMotion = false, lowPowerDevice = false)
        // Disables loops, particles and stagger; spec() gives a 150 ms fade or a snap.
        val Reduced = MotionPolicy(reduceMotion = true, lowPowerDevice = false)
    }
}
