package com.veldario.vpn.ui.design

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

/** The provided SharedTransitionScope. Null when none is provided. */
@ExperimentalSharedTransitionApi
val LocalHxSharedTransition = staticCompositionLocalOf<SharedTransitionScope?> { null }

/** AnimatedVisibilityScope bound by [HxSharedScope.Gate]. Null when none is provided. */
val LocalHxGateScope = compositionLocalOf<AnimatedVisibilityScope?> { null }

/** AnimatedVisibilityScope bound by [HxSharedScope.Route]. Null when none is provided. */
val LocalHxRouteScope = compositionLocalOf<AnimatedVisibilityScope?> { null }

/**
 * Applies shared bounds for [key] in the visibility scope chosen by [scope]. Returns the modifier unchanged
 * when no shared transition or visibility scope is provided, or when motion is reduced.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.hxSharedBounds(key: Any, scope: HxSharedScope = HxSharedScope.Route): Modifier {
    // Each check returns the receiver unchanged, so this can be applied outside a shared
    // transition or visibility scope.
    val shared = LocalHxSharedTransition.current ?: return this
    val visScope = when (scope) { HxSharedScope.Gate -> LocalHxGateScope.current; HxSharedScope.Route -> LocalHxRouteScope.current } ?: return this
    // Reduced motion skips the shared transition entirely, and the content state is then never
    // remembered.
    if (Hx.motion.reduceMotion) return this
    val sharedState = shared.rememberSharedContentState(key)
    // sharedBounds is a member of SharedTransitionScope, hence with(shared); the label selects the
    // receiver modifier, not the scope.
    with(shared) { return this@hxSharedBounds.sharedBounds(sharedState, visScope, boundsTransform = HxBoundsTransform) }
}

/** Same as [hxSharedBounds], but as a shared element. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.hxSharedElement(key: Any, scope: HxSharedScope = HxSharedScope.Route): Modifier {
    // Unlike sharedBounds, sharedElement is meant for the same content on both sides of the
    // transition.
    val shared = LocalHxSharedTransition.current ?: return this
    val visScope = when (scope) { HxSharedScope.Gate -> LocalHxGateScope.current; HxSharedScope.Route -> LocalHxRouteScope.current } ?: return this
    if (Hx.motion.reduceMotion) return this
    val sharedState = shared.rememberSharedContentState(key)
    with(shared) { return this@hxSharedElement.sharedElement(sharedState, visScope, boundsTransform = HxBoundsTransform) }
}
/**
 * Damping ratio 1 is critically damped, so bounds settle without overshoot; the Rect threshold
 * ends the spring once within it.
 */
@ExperimentalSharedTransitionApi
private val HxBoundsTransform: BoundsTransform = BoundsTransform { _, _ -> spring(dampingRatio = 1f, stiffness = 380f, visibilityThreshold = Rect.VisibilityThreshold) }

/** Whether the gate stage is already shown. False by default. */
val LocalGateStageShown = staticCompositionLocalOf { false }
