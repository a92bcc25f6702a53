package com.veldario.vpn.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy

/**
 * Settings' shared motion vocabulary — the one place the whole section's
 * animation idiom lives:
 *
 *  - [EntranceClock]     one time base; every section reads
 *                        the same elapsed value (groups stagger by one step).
 *  - [CopyMorphIcon]     the icon crossfade+scale used by every "done ✓" moment.
 *  - [finite]            one expression of the reduce-motion contract for
 *                        explicit specs.
 *  - [revealEnter]/[revealExit]   the diagnostic-panel size morph.
 */

private const val STAGGER_STEP_MS = 30
private const val MAX_STAGGERED = 8
const val COPIED_HOLD_MS = 1200L

/**
 * One time base for the section's entrance. Each group reads this at its
 * own STAGGER_STEP_MS offset, so the groups unfold as a single staggered wave.
 * Null when the motion policy disallows stagger — groups then render their
 * final state with no clock at all.
 */
class EntranceClock internal constructor(
    internal val elapsed: State<Float>,
    internal val rise: Float,
)

/**
 * Entrance values are opt-in: a route opts in with the returned [EntranceClock].
 * The clock runs once, linearly, from 0 to the last group's start plus one
 * 300ms entrance span.
 */
@Composable
fun rememberEntranceClock(): EntranceClock? {
    val policy = Hx.motion
    if (!policy.allowStagger) return null
    /**
     * Last start is 30 * 7 = 210, so the clock runs to 510.
     */
    val last = STAGGER_STEP_MS * (MAX_STAGGERED - 1)
    // 300ms: the length of a single group's entrance
    val total = (last + 300).toFloat()
    /**
     * Remembered and started from a Unit-keyed effect, so recomposition never restarts the wave.
     */
    val anim = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Duration equals the target value, so elapsed is in milliseconds, the same unit as each
        // group's start offset.
        anim.animateTo(total, tween(durationMillis = total.toInt(), easing = LinearEasing))
    }
    /**
     * Converted to pixels because translationY is in pixels.
     */
    val rise = with(LocalDensity.current) { HxSpace.lg.toPx() }
    /**
     * Keyed on rise so a density change builds a new clock with the new rise.
     */
    return remember(anim, rise) { EntranceClock(anim.asState(), rise) }
}

/**
 * Apply a group's staggered reveal: alpha and translation are read from the clock
 * inside the layer, each group starting one stagger step after the previous one.
 * Everything composed after the group slides up with it for free (content below an
 * offset reports the offset position to layout).
 */
fun Modifier.entrance(clock: EntranceClock?, index: Int): Modifier {
    if (clock == null) return this
    // Index is clamped to 0..7, so start runs 0..210ms; any index past 7 shares the last group's
    // start and a negative index starts at 0.
    val start = (index.coerceIn(0, MAX_STAGGERED - 1) * STAGGER_STEP_MS).toFloat()
    // The clock is read inside the layer block, so each frame updates only this layer's properties
    // instead of recomposing the group.
    return graphicsLayer {
        // Example: index 2 starts at 60, so at elapsed 210 the raw progress is (210 - 60) / 300 =
        // 0.5 before easing. Each group finishes 300ms after its own start.
        val phase = VeldarioMotion.emphasizedDecelerate.transform(
            ((clock.elapsed.value - start) / 300).coerceIn(0f, 1f),
        )
        alpha = phase
        // Slides up from rise pixels below to its resting place as phase goes from 0 to 1.
        translationY = (1f - phase) * clock.rise
    }
}

/** The copy/done morph: copy glyph ⇄ check, quick crossfade + scale under motion,
 *  a plain 150ms fade under reduce motion. */
@Composable
fun CopyMorphIcon(
    copied: Boolean,
    tint: Color,
    size: Dp = HxSize.iconMedium,
    doneTint: Color = Hx.colors.verified,
) {
    // Read here, during composition, so the transitionSpec lambda uses this composition's policy.
    val motion = Hx.motion
    AnimatedContent(
        targetState = copied,
        label = "copyMorph",
        transitionSpec = {
            if (motion.reduceMotion) {
                fadeIn(tween(durationMillis = 150)) togetherWith
                    fadeOut(tween(durationMillis = 150))
            } else {
                // Incoming glyph grows from 0.6 while the outgoing one shrinks to 0.6.
                fadeIn(VeldarioMotion.short()) + scaleIn(
                    animationSpec = VeldarioMotion.spatial(),
                    initialScale = 0.6f,
                ) togetherWith fadeOut(VeldarioMotion.micro()) + scaleOut(
                    animationSpec = VeldarioMotion.micro(),
                    targetScale = 0.6f,
                )
            }
        },
    ) { done ->
        Icon(
            imageVector = if (done) HxIcons.check else HxIcons.copy,
            contentDescription = null,
            modifier = Modifier.size(size),
            tint = if (done) doneTint else tint,
        )
    }
}

/**
 * The single reduce-motion obedience expression for sites that need an
 * explicit finite spec. Full motion passes through untouched
 * (same spec, same duration — no visual change); under reduce motion the
 * animated values settle in a 150ms tween with the default easing.
 */
fun <T> MotionPolicy.finite(full: FiniteAnimationSpec<T>): FiniteAnimationSpec<T> =
    if (reduceMotion) tween(durationMillis = 150) else full

/** Tokenized size-morph enter/exit for the diagnostic panel: fade + expandVertically
 *  on the spatial spec under motion, both shortened to a 150ms tween under reduce
 *  motion (see [MotionPolicy.finite]). */
@Composable
fun revealEnter(): EnterTransition {
    val motion = Hx.motion
    return fadeIn(motion.finite(VeldarioMotion.mediumIn())) +
        expandVertically(animationSpec = motion.finite(VeldarioMotion.spatial()))
}

@Composable
fun revealExit(): ExitTransition {
    val motion = Hx.motion
    return fadeOut(motion.finite(VeldarioMotion.mediumOut())) +
        shrinkVertically(animationSpec = motion.finite(VeldarioMotion.spatial()))
}
