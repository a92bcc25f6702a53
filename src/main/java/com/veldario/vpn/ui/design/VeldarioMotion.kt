/*
 * Collects motion tokens (durations, easings, springs and tween specs) and builds tab, status and
 * navigation transitions from them, each branching on the policy's reduceMotion flag.
 * ProvideMotionPolicy merges a user override, the system animations-off setting and a low-power
 * flag into one policy. It publishes that policy, with a LoopBudget, through composition locals.
 * rememberLoopPermit joins that budget under a per-call key while its conditions hold and leaves
 * it on disposal. hxPressScale turns an InteractionSource's pressed state into a spring-driven
 * scale.
 */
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
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.veldario.vpn.platform.SystemMotion

/**
 * Motion tokens: durations, easings, spring specs, tween specs and
 * AnimatedContent transitions.
 */
object VeldarioMotion {

    // Durations in milliseconds.
    const val Micro = 100
    /**
     * Medium (300 ms) and MediumOut (200 ms) pair with mediumIn and mediumOut, so exits run
     * shorter than enters.
     */
    const val Short = 200
    const val Medium = 300
    const val MediumOut = 200
    const val LongIn = 450
    const val LongOut = 250

    /**
     * Tab out and in run back to back: tabEnter delays its 210 ms fade by the 90 ms exit, so a
     * switch takes 300 ms.
     */
    const val TabOut = 90
    const val TabIn = 210

    /**
     * statusSwap uses the same 90 + 210 split, so the new status fades in only after the old one
     * has faded out.
     */
    const val SwapOut = 90
    const val SwapIn = 210

    const val ReducedSwapOut = 60

    const val Gate = 1050
    const val Beat = 750
    const val Unfold = 900
    /**
     * Bounds of a stagger range in milliseconds, from 40 to 80.
     */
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
     * With y1 above 1 (1.4 here, 1.3 in unfoldEasing), the curve passes its end value before
     * settling at 1, so beat() values briefly overshoot their target.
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

    /**
     * The three spatial springs share damping 0.9 and differ only in stiffness: 1400 here, 700 for
     * spatial and 300 for spatialSlow. Higher stiffness settles sooner.
     */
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
     * Damping 1.0 is critical damping, so effects() settles without overshoot, unlike the 0.9 and
     * 0.8 springs above.
     */
    fun <T> effects(visibilityThreshold: T? = null): SpringSpec<T> = spring<T>(
        dampingRatio = 1.0f,
        stiffness = 1600f,
        visibilityThreshold = visibilityThreshold,
    )

    // ---- tween: named easings, exact durations ------------------------------

    fun <T> micro(): FiniteAnimationSpec<T> = tween(Micro, easing = standard)
    /**
     * Each tween factory pairs one duration constant with one named easing and adds no delay.
     */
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
     * Normal motion fades the old tab over TabOut (90 ms), which matches tabEnter's delay. Reduced
     * motion uses ReducedMax for both sides, giving a plain 150 ms crossfade.
     */
    fun tabExit(policy: MotionPolicy): ExitTransition =
        fadeOut(tween(if (policy.reduceMotion) ReducedMax else TabOut,
            easing = emphasizedAccelerate))

    /** Status swap: delayed fade with a short vertical settle; reduced motion fades only. */
    fun statusSwap(policy: MotionPolicy): ContentTransform =
        if (policy.reduceMotion) {
            // tween(SwapOut, ReducedSwapOut) means a duration of 90 with a delay of 60, so the new
            // status starts once the 60 ms fade-out ends.
            ContentTransform(
                fadeIn(tween(SwapOut, ReducedSwapOut)),
                fadeOut(tween(ReducedSwapOut)),
                sizeTransform = SizeTransform(clip = false),
            )
        } else {
            // New content starts one eighth of its height below its place and rises into it; for
            // an 80 px status that is 10 px. clip = false lets content draw outside the container
            // while its size animates.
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
        // snap() finishes at once, so under reduced motion the content is replaced in a single
        // frame.
        if (policy.reduceMotion) {
            return ContentTransform(
                fadeIn(snap()),
                fadeOut(snap()),
                sizeTransform = SizeTransform(clip = false),
            )
        }
        // Any direction that is not negative, including zero, counts as 1.
        val sign = if (direction < 0) -1 else 1
        // Incoming content starts half its height away on the sign side, and outgoing content
        // leaves toward the opposite side. With direction -1 and a 400 px slot, it enters from
        // -200 (above) and the old content exits to +200. Both start together; the enter takes 220
        // ms and the exit 140 ms.
        return ContentTransform(
            slideInVertically(tween(220, easing = emphasizedDecelerate)) { sign * it / 2 } +
                fadeIn(tween(220)),
            slideOutVertically(tween(140, easing = emphasizedAccelerate)) { -sign * it / 2 } +
                fadeOut(tween(140)),
            sizeTransform = SizeTransform(clip = false),
        )
    }
}

/**
 * Veldario UI — Motion helpers: navigation transitions, the motion policy,
 * ambient loop budgeting and press feedback.
 */

// ----------------------------------------------------------------------------
// Motion policy & loop budget
// ----------------------------------------------------------------------------

val LocalMotionPolicy = staticCompositionLocalOf { MotionPolicy.Full }

/** Shared budget that limits how many ambient loops may run at once. */
val LocalLoopBudget = staticCompositionLocalOf { LoopBudget(LoopBudget.DEFAULT_CAPACITY) }

// ----------------------------------------------------------------------------
// Navigation transitions
// ----------------------------------------------------------------------------

fun AnimatedContentTransitionScope<*>.hxPushEnter(policy: MotionPolicy) =
    if (policy.reduceMotion) fadeIn(tween(150))
    else slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start,
        animationSpec = tween(450, easing = VeldarioMotion.emphasizedDecelerate),
        initialOffset = { it / 12 }
        ) + fadeIn(tween(225, delayMillis = 60, easing = VeldarioMotion.emphasizedDecelerate))

/**
 * On push, the entering screen moves a twelfth of the width over 450 ms, with its fade delayed 60
 * ms. The leaving screen moves only a twenty-fourth, in 250 ms. On a 1080 px container that is 90
 * px and 45 px.
 */
fun AnimatedContentTransitionScope<*>.hxPushExit(policy: MotionPolicy) =
    if (policy.reduceMotion) fadeOut(tween(150))
    else slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start,
             animationSpec = tween(250, easing = VeldarioMotion.emphasizedAccelerate),
             targetOffset = { it / 24 }
         ) + fadeOut(tween(250, easing = VeldarioMotion.emphasizedAccelerate))

/**
 * Pop mirrors push: the returning screen moves a twenty-fourth and the leaving one a twelfth, so
 * the screen on top always makes the larger move.
 */
fun AnimatedContentTransitionScope<*>.hxPopEnter(policy: MotionPolicy) =
    if (policy.reduceMotion) fadeIn(tween(150))
    else slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(450, easing = VeldarioMotion.emphasizedDecelerate),
        initialOffset = { it / 24 }
    ) + fadeIn(tween(225, easing = VeldarioMotion.emphasizedDecelerate))

fun AnimatedContentTransitionScope<*>.hxPopExit(policy: MotionPolicy) =
    if (policy.reduceMotion) fadeOut(tween(150))
    else slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End,
             animationSpec = tween(250, easing = VeldarioMotion.emphasizedAccelerate),
             targetOffset = { it / 12 }
         ) + fadeOut(tween(250, easing = VeldarioMotion.emphasizedAccelerate))

// ----------------------------------------------------------------------------
// System integration
// ----------------------------------------------------------------------------

/** Reads the system animations-off setting, re-checked when the resumed state changes. */
@Composable
fun rememberSystemReducedMotion(): Boolean {
    val resumed by rememberLifecycleResumed()
    // Keyed on resumed, so animationsOff() is read again each time the screen resumes or pauses.
    // This picks up a setting changed while the screen was in the background.
    return remember(resumed) { SystemMotion.animationsOff() }
}

/**
 * Combines the system reduce-motion setting, the low-power flag and a manual
 * user override into one policy. A non-null user override wins over the
 * system setting.
 */
@Composable
fun ProvideMotionPolicy(
    userReduceMotion: Boolean?,   // null = follow system
    lowPowerDevice: Boolean,
    content: @Composable () -> Unit,
) {
    val systemReduced = rememberSystemReducedMotion()
    // An explicit false from the user wins over a system value of true; only null defers to the
    // system.
    val policy = remember(userReduceMotion, systemReduced, lowPowerDevice) {
        MotionPolicy(
            userReduceMotion ?: systemReduced,
            lowPowerDevice,
        )
    }
    // Remembered without keys, so one budget lives as long as this provider stays composed, and
    // every rememberLoopPermit below it shares that budget.
    val loopBudget = remember { LoopBudget(LoopBudget.DEFAULT_CAPACITY) }
    CompositionLocalProvider(
        LocalMotionPolicy provides policy,
        LocalLoopBudget provides loopBudget,
        content = content,
    )
}

/**
 * Joins the ambient loop budget while the caller wants a loop, the lifecycle
 * is resumed and the policy allows ambient loops. Returns whether the loop
 * may run; hero requests join with priority.
 */
@Composable
fun rememberLoopPermit(wanted: Boolean, hero: Boolean = false): Boolean {
    val policy = LocalMotionPolicy.current
    val budget = LocalLoopBudget.current
    val resumed by rememberLifecycleResumed()
    val eligible = wanted && resumed && policy.allowAmbientLoops
    // A fresh object per call site serves as this caller's identity in the budget and stays stable
    // across recompositions.
    val key = remember { Any() }
    // When eligible, budget or hero changes, onDispose leaves the budget first, then the effect
    // rejoins if still eligible, for example with a new hero flag.
    DisposableEffect(eligible, budget, hero) {
        if (eligible) budget.join(key, hero)
        // leave runs on every disposal, even when the caller never joined because it was not
        // eligible.
        onDispose {
            budget.leave(key)
        }
    }
    // Both conditions must agree, so a caller that joined but for which runs(key) is false gets
    // false.
    return eligible && budget.runs(key)
}

/**
 * derivedStateOf yields a boolean that notifies readers only when it flips, not on steps such as
 * CREATED to STARTED.
 */
@Composable
fun rememberLifecycleResumed(): State<Boolean> =
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().let { state ->
        remember(state) { derivedStateOf { state.value.isAtLeast(Lifecycle.State.RESUMED) } }
    }

// ----------------------------------------------------------------------------
// Component helpers
// ----------------------------------------------------------------------------

/** Press feedback: scales the element down while pressed; no-op under reduce motion. */
@Composable
fun Modifier.hxPressScale(
    interactionSource: InteractionSource,
    pressedScale: Float = 0.97f,
): Modifier {
    val policy = LocalMotionPolicy.current
    // Returns before reading the interaction source, so no animation is created under reduced
    // motion.
    if (policy.reduceMotion) return this // state still conveyed, just no movement
    val pressed by interactionSource.collectIsPressedAsState()
    // Springs to pressedScale (0.97 by default) while pressed and back to 1 on release, using
    // spatialFast at stiffness 1400.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = VeldarioMotion.spatialFast(),
        label = "hxPressScale",
    )
    // scale is read inside the graphicsLayer block, so its per-frame changes update the layer
    // without recomposing the caller.
    return this.graphicsLayer { scaleX = scale; scaleY = scale }
}
