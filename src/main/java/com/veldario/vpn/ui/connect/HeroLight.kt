package com.veldario.vpn.ui.connect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable

/**
 * HeroLight — the hero's shared light state.
 *
 * Holds one weight per entry of [LightTones], an overall level, a flare, a
 * ripple and a connecting leak, each a 0..1 curve starting at 0.
 */
@Stable
class HeroLight {
    /** Per-tone weight, one for each entry of [LightTones]. */
    val weights: List<Animatable<Float, AnimationVector1D>> = List(LightTones.size) { Animatable(0f) }

    /** Overall presence level. */
    val level = Animatable(0f)

    /** A bright flare curve. */
    val flare = Animatable(0f)

    /** A pulse curve. */
    val ripple = Animatable(0f)

    /** The connecting-leak curve (0 → 1). */
    val leak = Animatable(0f)

    /**
     * Reads the leak curve's current value, 0..1 from its zero start; reading it inside
     * composition or drawing re-runs that code as the curve animates.
     */
    fun leakLevel(): Float = leak.value
}
