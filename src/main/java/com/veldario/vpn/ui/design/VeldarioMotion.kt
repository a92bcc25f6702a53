package com.veldario.vpn.ui.design

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Motion tokens: durations, easings, spring specs, tween specs and
 * AnimatedContent transitions.
 */
object VeldarioMotion {

    // Durations in milliseconds.
    const val Micro = 100
    const val Short = 200
    const val Medium = 300
    const val MediumOut = 200
    const val LongIn = 450
    const val LongOut = 250

    /**
     * Enter is delayed by the exit duration so the two run back to back: 90 + 210 = 300 ms, equal
     * to Medium.
     */
    const val TabOut = 90
    const val TabIn = 210

    const val SwapOut = 90
    const val SwapIn = 210

    const val ReducedSwapOut = 60

    const val Gate = 1050
    const val Beat = 750
    const val Unfold = 900
    const val UnfoldStaggerMin = 40
    const val UnfoldStaggerMax = 80

    const val LightShift = 600

    const val Molt = 1400

    const val Breath = 5200

    const val Glow = 2600

    const val ConnectPulse = 1400

    const val ReconnectPulse = 1200

    const val SplashLand = 700

    /** Duration used for tab transitions when motion is reduced. */
    const val ReducedMax = 150

    /** Named easings. */
    val standard: Easing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
    val emphasizedDecelerate: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)
    val emphasizedAccelerate: Easing = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f)
    val gateEasing: Easing = CubicBezierEasing(0.72f, 0.0f, 0.22f, 1.0f)
    /**
     * A control y above 1 makes the value overshoot its target before settling.
     */
    val beatEasing: Easing = CubicBezierEasing(0.3f, 1.4f, 0.5f, 1.0f)
    val unfoldEasing: Easing = CubicBezierEasing(0.34f, 1.3f, 0.5f, 1.0f)
    val breathEasing: Easing = CubicBezierEasing(0.42f, 0.0f, 0.58f, 1.0f)
    val webEaseOut: Easing = CubicBezierEasing(0.28f, 0.9f, 0.24f, 1.0f)

    // ---- springs --------------------------------------------------------------

    fun <T> spatial(visibilityThreshold: T? = null): SpringSpec<T> = spring<T>(
        dampingRatio = 0.9f,
        stiffness = 700f,
        visibilityThreshold = visibilityThreshold,
    )

    fun <T> spatialFast(visibilityThreshold: T? = null): SpringSpec<T> = spring<T>(
        dampingRatio = 0.9f,
        stiffness = 1400f,
        visibilityThreshold = visibilityThreshold,
    )

    fun <T> spatialSlow(visibilityThreshold: T? = null): SpringSpec<T> = spring<T>(
        dampingRatio = 0.9f,
        stiffness = 300f,
        visibilityThreshold = visibilityThreshold,
    )

    /** The most underdamped spring of the set. */
    fun <T> spatialHero(visibilityThreshold: T? = null): SpringSpec<T> = spring<T>(
        dampingRatio = 0.8f,
        stiffness = 380f,
        visibilityThreshold = visibilityThreshold,
    )

    /**
     * A damping ratio of 1.0 is critically damped, so the value never overshoots.
     */
    fun <T> effects(visibilityThreshold: T? = null): SpringSpec<T> = spring<T>(
        dampingRatio = 1.0f,
        stiffness = 1600f,
        visibilityThreshold = visibilityThreshold,
    )

    // ---- tween: named easings, exact durations ------------------------------

    fun <T> micro(): FiniteAnimationSpec<T> = tween(Micro, easing = standard)
    fun <T> short(): FiniteAnimationSpec<T> = tween(Short, easing = standard)
    fun <T> mediumIn(): FiniteAnimationSpec<T> = tween(Medium, easing = emphasizedDecelerate)
    fun <T> mediumOut(): FiniteAnimationSpec<T> = tween(MediumOut, easing = emphasizedAccelerate)

    fun <T> gate(): FiniteAnimationSpec<T> = tween(Gate, easing = gateEasing)

    fun <T> beat(): FiniteAnimationSpec<T> = tween(Beat, easing = beatEasing)

    fun <T> lightShift(): FiniteAnimationSpec<T> = tween(LightShift, easing = emphasizedDecelerate)

    // ---- AnimatedContent transitions ----------------------------------------

    /**
     * Tab enter: delayed fade plus a slight scale-up.
     * Reduced motion: a plain fade.
     */
    fun tabEnter(policy: MotionPolicy): EnterTransition =
        if (policy.reduceMotion) fadeIn(tween(ReducedMax))
        else fadeIn(tween(TabIn, TabOut, emphasizedDecelerate)) +
            scaleIn(tween(TabIn, TabOut, emphasizedDecelerate), initialScale = 0.96f)

    /**
     * With reduced motion, this exit and the undelayed enter both take 150 ms and crossfade
     * together.
     */
    fun tabExit(policy: MotionPolicy): ExitTransition =
        fadeOut(tween(if (policy.reduceMotion) ReducedMax else TabOut,
            easing = emphasizedAccelerate))

    /** Status swap: delayed fade with a short vertical settle; reduced motion fades only. */
    fun statusSwap(policy: MotionPolicy): ContentTransform =
        if (policy.reduceMotion) {
            // Enter fades over SwapOut (90 ms) after a ReducedSwapOut (60 ms) delay, so it starts
            // as the exit ends and the swap totals 150 ms, matching ReducedMax.
            ContentTransform(
                fadeIn(tween(SwapOut, ReducedSwapOut)),
                fadeOut(tween(ReducedSwapOut)),
                sizeTransform = SizeTransform(clip = false),
            )
        } else {
            // Enter waits SwapOut (90 ms) for the exit to finish. It rises from an eighth of its
            // height, e.g. 10 px for 80 px content.
            ContentTransform(
                fadeIn(tween(SwapIn, SwapOut, emphasizedDecelerate)) +
                    slideInVertically(tween(SwapIn, SwapOut, emphasizedDecelerate)) { it / 8 },
                fadeOut(tween(SwapOut, easing = emphasizedAccelerate)),
                sizeTransform = SizeTransform(clip = false),
            )
        }

    /**
     * Vertical roll: content slides in and out by half its height in the
     * given direction. Reduced motion snaps.
     */
    fun roll(direction: Int, policy: MotionPolicy): ContentTransform {
        if (policy.reduceMotion) {
            // Snap swaps the content at once with no intermediate frames.
            return ContentTransform(
                fadeIn(snap()),
                fadeOut(snap()),
                sizeTransform = SizeTransform(clip = false),
            )
        }
        // Zero counts as positive, so any non-negative direction rolls content upward.
        val sign = if (direction < 0) -1 else 1
        // The incoming slide starts half a height away, e.g. 50 px for 100 px content, and the
        // outgoing slide moves the opposite way. The 140 ms exit overlaps the undelayed 220 ms
        // enter. Clip is off so offset content isn't cut to the animated size.
        return ContentTransform(
            slideInVertically(tween(220, easing = emphasizedDecelerate)) { sign * it / 2 } +
                fadeIn(tween(220)),
            slideOutVertically(tween(140, easing = emphasizedAccelerate)) { -sign * it / 2 } +
                fadeOut(tween(140)),
            sizeTransform = SizeTransform(clip = false),
        )
    }
}
