package com.veldario.vpn.ui.screens

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * Veldario motion language: one signature per interaction, all on one spring family.
 *
 * - One spring family for "settle" motion, always critically damped (no bounce).
 * - Duration gate: instant gestures 400–760 ms, state changes 700–1400 ms, ambient loops
 *   never below 2600 ms.
 */
object VeldarioMotion {

    /** Spring for size/position settles. No bounce. */
    val Settle: SpringSpec<Float> = spring<Float>(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = Spring.StiffnessMediumLow,
    )

    /** Faster settle. */
    val SettleFast: SpringSpec<Float> = spring<Float>(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = Spring.StiffnessMedium,
    )

    /** Slower settle. */
    val SettleSlow: SpringSpec<Float> = spring<Float>(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = Spring.StiffnessLow,
    )

    /**
     * IntOffset version of Settle for slide specs. The visibility threshold lets the spring stop
     * within one pixel, so it does not chase sub-pixel offsets.
     */
    val SettleSlide: SpringSpec<IntOffset> = spring<IntOffset>(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = Spring.StiffnessMediumLow,
        visibilityThreshold = IntOffset.VisibilityThreshold,
    )

    /**
     * All durations are in milliseconds. MicroMs (240) sits below GestureMinMs, so the micro
     * transitions here fall outside the gesture gate.
     */
    const val MicroMs = 240
    const val GestureMinMs = 400
    const val GestureMaxMs = 760
    const val StateMinMs = 700
    const val StateMaxMs = 1400
    const val AmbientFloorMs = 2600

    /**
     * FastOutSlowInEasing is also tween's default easing. Changing Ease alters only the tweens
     * that pass it explicitly; the fades with no easing argument keep the default.
     */
    val Ease: Easing = FastOutSlowInEasing

    /**
     * Signature transition: old label rolls up and fades, new one enters from below.
     */
    fun rollUp(): ContentTransform =
        ContentTransform(
            targetContentEnter = slideInVertically(tween(MicroMs, easing = Ease)) { it / 2 } +
                fadeIn(tween(MicroMs, easing = Ease)),
            initialContentExit = slideOutVertically(tween(160, easing = Ease)) { -it / 2 } +
                fadeOut(tween(160)),
            sizeTransform = SizeTransform(clip = false),
        )

    /** Calm fade-through for full content swaps. */
    fun fadeThrough(): ContentTransform =
        ContentTransform(
            targetContentEnter = fadeIn(tween(MicroMs, easing = Ease)) +
                scaleIn(tween(MicroMs, easing = Ease), initialScale = 0.98f),
            initialContentExit = fadeOut(tween(160)),
            sizeTransform = SizeTransform(clip = false),
        )

    /**
     * Signature transition for value blocks: the outgoing value rolls out while the new
     * one rolls in. A negative direction rolls downward; otherwise the roll goes up.
     */
    fun roll(direction: Int = 0): ContentTransform {
        // Only the sign of direction matters: -5 and -1 both roll down, while 0 and 3 both roll
        // up. Offsets are a third of the content height, so 60 px of content slides by 20 px.
        val sign = if (direction < 0) -1 else 1
        return ContentTransform(
            targetContentEnter = slideInVertically(tween(220, easing = Ease)) { sign * it / 3 } +
                fadeIn(tween(220, easing = Ease)),
            initialContentExit = slideOutVertically(tween(140, easing = Ease)) { -sign * it / 3 } +
                fadeOut(tween(140)),
            sizeTransform = SizeTransform(clip = false),
        )
    }

    /** Pure crossfade for numeric counters. */
    fun dissolve(): ContentTransform =
        ContentTransform(
            targetContentEnter = fadeIn(tween(250, easing = Ease)),
            initialContentExit = fadeOut(tween(180)),
            sizeTransform = SizeTransform(clip = false),
        )

    /**
     * Crossfade with a slight scale-in; size changes settle on a spring without clipping.
     */
    fun morph(): ContentTransform =
        ContentTransform(
            targetContentEnter = fadeIn(tween(260, easing = Ease)) +
                scaleIn(tween(260, easing = Ease), initialScale = 0.97f),
            initialContentExit = fadeOut(tween(160)),
            sizeTransform = SizeTransform(clip = false) { _, _ ->
                spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = Spring.StiffnessMediumLow,
                    visibilityThreshold = IntSize.VisibilityThreshold,
                )
            },
        )

    /** Staggered bottom-sheet row entrance. The delay stops growing after index 8. */
    fun sheetRowEnter(index: Int): EnterTransition {
        // Index 0 waits 100 ms and index 3 waits 235 ms. From index 8 on, the delay stays at 460
        // ms, so long lists do not keep drifting later.
        val delay = 100 + (index.coerceAtMost(8) * 45)
        return fadeIn(tween(240, delayMillis = delay)) +
            slideInVertically(tween(300, delayMillis = delay, easing = Ease)) { it / 6 }
    }

    /** Expand from the top edge. */
    fun unfoldEnter(): EnterTransition =
        expandVertically(
            animationSpec = spring<IntSize>(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMediumLow,
                visibilityThreshold = IntSize.VisibilityThreshold,
            ),
            expandFrom = Alignment.Top,
        ) + fadeIn(tween(200, delayMillis = 60))

    /**
     * Mirror of unfoldEnter. It shrinks toward the top edge on the same no-bounce spring, with a
     * 120 ms fade and no delay.
     */
    fun unfoldExit(): ExitTransition =
        shrinkVertically(
            animationSpec = spring<IntSize>(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMediumLow,
                visibilityThreshold = IntSize.VisibilityThreshold,
            ),
            shrinkTowards = Alignment.Top,
        ) + fadeOut(tween(120))
}
