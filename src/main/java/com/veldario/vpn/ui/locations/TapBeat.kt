package com.veldario.vpn.ui.locations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable

import com.veldario.vpn.ui.design.MotionPolicy

/**
 * Animation holder for the tap/toggle beat: it owns a [progress] base controller and a [play]
 * runner.
 */
@Stable
class TapBeat {
    companion object {
        const val TAP_BEAT_MS = 520
    }

    /** Shared 0f -> 1f base for the beat. */
    val progress = Animatable(1f)

    /** Plays one tap beat — a snapTo + one animateTo. Reduce Motion: no motion. */
    suspend fun play(policy: MotionPolicy) {
        // Returning early leaves progress at its current value, which is 1f if it was never
        // played.
        if (policy.reduceMotion) return
        // progress idles at 1f, the finished state, so each beat must restart from 0 here.
        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = TAP_BEAT_MS, easing = LinearEasing),
        )
    }
}
