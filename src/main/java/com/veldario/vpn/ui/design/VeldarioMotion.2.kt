package com.veldario.vpn.ui.design

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
 * Veldario UI — Motion helpers: navigation transitions, the motion policy,
 * ambient loop budgeting and press feedback.
 */

// ----------------------------------------------------------------------------
// Motion policy & loop budget
// ----------------------------------------------------------------------------

val LocalMotionPolicy = staticCompositionLocalOf { MotionPolicy.Full }

/** Shared budget that limits how many ambient loops may run at once. */
val LocalLoopBudget = staticCompositionLocalOf { LoopBudget(2) }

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
 * Push moves the entering screen by a twelfth of the width and the leaving one by a twenty-fourth.
 * On a 1080 px width that is 90 px and 45 px.
 */
fun AnimatedContentTransitionScope<*>.hxPushExit(policy: MotionPolicy) =
    if (policy.reduceMotion) fadeOut(tween(150))
    else slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start,
             animationSpec = tween(250, easing = VeldarioMotion.emphasizedAccelerate),
             targetOffset = { it / 24 }
         ) + fadeOut(tween(250, easing = VeldarioMotion.emphasizedAccelerate))

/**
 * Pop mirrors push with the two offsets swapped. The returning screen moves 45 px and the leaving
 * one 90 px on a 1080 px width.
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
    // The setting is read again only when resumed changes. A change made while the screen stays
    // resumed shows up at the next pause or resume.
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
    // Keyed on the inputs so the policy instance changes only when one of them does. The local is
    // static, so a new instance recomposes all content.
    val policy = remember(userReduceMotion, systemReduced, lowPowerDevice) {
        MotionPolicy(
            userReduceMotion ?: systemReduced,
            lowPowerDevice,
        )
    }
    // Remembered so recomposition keeps the same budget and the permit effects are not restarted.
    val loopBudget = remember { LoopBudget(2) }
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
    // Gives this call site an identity that stays the same across recompositions, so join and
    // leave always use the same key.
    val key = remember { Any() }
    // Leaving on dispose gives the slot back whenever eligibility, the budget or hero changes, or
    // the caller leaves composition. The new effect then joins again with the current hero flag.
    DisposableEffect(eligible, budget, hero) {
        if (eligible) budget.join(key, hero)
        onDispose {
            budget.leave(key)
        }
    }
    // Checking eligible first makes the result false in the same composition that loses
    // eligibility, before the effect has left.
    return eligible && budget.runs(key)
}

/**
 * derivedStateOf makes readers recompose only when the resumed flag flips, not on every lifecycle
 * step.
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
    if (policy.reduceMotion) return this // state still conveyed, just no movement
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = VeldarioMotion.spatialFast(),
        label = "hxPressScale",
    )
    // Reading scale inside the layer block updates only the layer on each frame, without
    // recomposing.
    return this.graphicsLayer { scaleX = scale; scaleY = scale }
}
