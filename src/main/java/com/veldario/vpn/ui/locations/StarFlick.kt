package com.veldario.vpn.ui.locations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable

import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.MotionPolicy

/**
 * Animation holder for the favorite star:
 *  - [popOnly] runs the star's scale pop (keyframed overshoot with emphasizedDecelerate).
 *  - [burstOnly] runs a one-shot burst of [FEATHERS] feathers.
 */
@Stable
class StarFlick {
    companion object {
        const val FLICK_MS = 320

        /** Duration of the one-shot burst. */
        const val BURST_MS = 520

        /** Fixed number of feathers in the burst. */
        const val FEATHERS = 6
    }

    /** Star pop scale, 1→1.25→1. */
    val pop = Animatable(1f)

    /** Burst progress, one-shot 0→1. */
    val burst = Animatable(1f)

    /** Plays the star's pop on its own. Reduce Motion skips it. */
    suspend fun popOnly(policy: MotionPolicy) {
        if (policy.reduceMotion) return
        // Restarts from rest, so a call during a running pop begins again at scale 1.
        pop.snapTo(1f)
        pop.animateTo(
            targetValue = 1f,
            animationSpec = keyframes {
                durationMillis = FLICK_MS
                // The peak of 1.25 lands at 106 of 320 ms, about a third in. The easing named here
                // shapes the fall from 1.25 back to 1.
                1.25f at 106 using VeldarioMotion.emphasizedDecelerate
            },
        )
    }

    /** Plays the burst once. Skipped when the policy doesn't allow particles. */
    suspend fun burstOnly(policy: MotionPolicy) {
        if (!policy.allowParticles) return
        // burst idles at 1f, which reads as finished, so each run restarts from 0.
        burst.snapTo(0f)
        burst.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = BURST_MS, easing = LinearEasing),
        )
    }
}
