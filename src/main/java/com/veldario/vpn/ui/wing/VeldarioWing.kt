package com.veldario.vpn.ui.wing

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag as semanticsTestTag
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.BrandMark
import com.veldario.vpn.platform.SystemMotion
import com.veldario.vpn.ui.design.LocalMotionPolicy
import com.veldario.vpn.ui.design.rememberLoopPermit
import com.veldario.vpn.ui.wing.guest.GateGuest
import com.veldario.vpn.ui.wing.guest.drawGateGuest

/** Semantics key carrying the Wing's state. */
val WingStateKey = SemanticsPropertyKey<VeldarioWingState>("VeldarioWingState")

var SemanticsPropertyReceiver.wingState by WingStateKey

/**
 * The Home hero: a live state indicator, a status semantic surface and a single primary
 * gesture, on one composite.
 *
 *  - **Tap never blocks.** A redirecting tap is an *event* handed to the host through
 *    [onDisabledTap].
 *  - **Three tap feels.** Engaging (connect or retry), releasing and redirecting each
 *    get their own haptic.
 */
@Composable
fun VeldarioWing(
    state: VeldarioWingState,
    onToggle: () -> Unit,
    onDisabledTap: () -> Unit,
    modifier: Modifier = Modifier,
    routeCount: Int = 0,
    routeIndex: Int = 0,
    // Picks the Persian or English labels.
    persian: Boolean = true,
    // Spoken state; defaults to the state label.
    stateDescription: String? = null,
    reducedMotion: Boolean = rememberWingReducedMotion(),
    playIntro: Boolean = true,
    showStage: Boolean = true,
) {
    val action = state.tapAction
    // The tap callbacks are re-read per gesture through rememberUpdatedState, so the
    // tap lambdas stay stable across recompositions.
    val onToggleLatest = rememberUpdatedState(onToggle)
    val onDisabledLatest = rememberUpdatedState(onDisabledTap)
    // Connect and Retry engage; every other toggle action releases. Actions that are neither
    // toggle nor redirect leave tap null, which disables the clickable.
    val tap: WingTap? = when {
        action.isToggle() -> WingTap(
            WingLabels.action(action, persian),
            if (action == WingTapAction.Connect || action == WingTapAction.Retry) TapFeel.Engage
            else TapFeel.Release,
        ) { onToggleLatest.value() }
        action.isRedirect() -> WingTap(
            WingLabels.action(action, persian), TapFeel.Redirect,
        ) { onDisabledLatest.value() }
        else -> null
    }
    // Mid-transition states have no tap; they are status, never a button.
    WingHost(
        state = state,
        tap = tap,
        name = WingLabels.name(persian),
        stateLabel = stateDescription ?: WingLabels.state(state, persian),
        modifier = modifier,
        routeCount = routeCount,
        routeIndex = routeIndex,
        reducedMotion = reducedMotion,
        playIntro = playIntro,
        showStage = showStage,
        interactive = true,
    )
}

/**
 * A decorative Wing: same host and animator as the live Wing, but non-interactive and
 * hidden from accessibility apart from a test tag.
 */
@Composable
fun VeldarioWingMark(
    modifier: Modifier = Modifier,
    state: VeldarioWingState = VeldarioWingState.Disconnected,
    reducedMotion: Boolean = rememberWingReducedMotion(),
    playIntro: Boolean = false,
    showStage: Boolean = false,
) {
    WingHost(
        state = state,
        tap = null,
        name = "",
        stateLabel = "",
        modifier = modifier,
        routeCount = 0,
        routeIndex = 0,
        reducedMotion = reducedMotion,
        playIntro = playIntro,
        showStage = showStage,
        interactive = false,
    )
}

@Composable
internal fun WingHost(
    state: VeldarioWingState,
    tap: WingTap?,
    name: String,
    stateLabel: String,
    modifier: Modifier,
    routeCount: Int,
    routeIndex: Int,
    reducedMotion: Boolean,
    playIntro: Boolean,
    showStage: Boolean,
    interactive: Boolean,
    accent: WingAccent = WingAccent.State,
    guest: GateGuest? = null,
) {
    val inspection = LocalInspectionMode.current
    // The shield brand draws its own artwork instead of the wing.
    val shield = AppBrand.current.mark == BrandMark.Shield
    // Exactly one of art and shieldArt is non-null for the host's lifetime; drawBehind relies on
    // this for art!!.
    val art = remember { if (shield) null else WingArt() }
    val shieldArt = remember { if (shield) ShieldArt() else null }
    val frame = remember { WingFrame() }

    // The initial update at time 0 gives the first draw a pose before the effect anchors the
    // clock. Being remembered, the intro is claimed at most once per host.
    val animator = remember {
        WingAnimator().apply {
            // The intro plays only when asked for, never in a preview, and only if WingIntro grants it.
            val intro = playIntro && !inspection && WingIntro.claim()
            update(state, 0L, reducedMotion, intro, accent)
        }
    }
    // Runs on every composition, so the next draw sees the current route count and index; the
    // effect keys restart the loop for them.
    animator.setRoutes(routeCount, routeIndex)

    // Frame time read by the layer and draw lambdas; the loop below only runs while
    // something animates.
    val tick = remember { mutableLongStateOf(0L) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleState by lifecycle.currentStateAsState()
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    val haptics = LocalHapticFeedback.current
    // RTL mirrors the drawing.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val density = LocalDensity.current
    // Focus ring in pixels, rebuilt only when the density changes.
    val ring = remember(density) {
        // Stroke 2 dp, inset 3 dp, corner 28 dp; at density 2.0 that is 4 px, 6 px and 56 px.
        with(density) { FocusRing(Stroke(2.dp.toPx()), 3.dp.toPx(), 28.dp.toPx()) }
    }
    // Ambient redraws need both this wish and the permit; the loop also checks ambientPermitted
    // before each ambient frame.
    val ambientWanted = !inspection && !reducedMotion && WingPose.of(state, accent).hasAmbient
    val ambientPermitted = rememberLoopPermit(ambientWanted, true)
    // Long.MIN_VALUE marks "not yet anchored". A remembered array rather than state, so the write
    // causes no recomposition and survives effect restarts.
    val started = remember { longArrayOf(Long.MIN_VALUE) }
    // Any key change cancels the running loop and starts a new run. Because resumed is a key,
    // leaving RESUMED stops the loop and returning restarts it.
    LaunchedEffect(state, accent, reducedMotion, resumed, routeCount, routeIndex, ambientPermitted) {
        // No frame loop exists in a preview: don't even read the clock.
        if (inspection) return@LaunchedEffect
        // The first frame anchors the animator's clock, once per host.
        val t0 = withFrameMillis { it }
        // Only the host's first effect run rebases the clock; later restarts, such as a state
        // change, keep the original anchor.
        if (started[0] == Long.MIN_VALUE) {
            started[0] = t0
            animator.rebase(t0)
        }
        // Read before update(), which replaces animator.state; the haptic check compares against
        // it.
        val previous = animator.state
        // Haptics fire once per state change, and only for the interactive Wing.
        if (animator.update(state, t0, reducedMotion, accent = accent) && previous != state && interactive) {
            when (state) {
                VeldarioWingState.Failed, VeldarioWingState.Error ->
                    haptics.performHapticFeedback(HapticFeedbackType.Reject)
                VeldarioWingState.Connected ->
                    haptics.performHapticFeedback(HapticFeedbackType.ToggleOn)
                else -> Unit
            }
        }
        // The updated pose is published once even when no loop follows.
        tick.longValue = t0; WingDiagnostics.ticks++
        if (!resumed) return@LaunchedEffect
        // Starts at the anchor frame, so the first transient check uses t0 rather than a fresh
        // clock read.
        var now = t0
        while (true) {
            if (animator.hasTransients(now)) {
                // Transients redraw on every frame.
                now = withFrameMillis { it }
                tick.longValue = now
                WingDiagnostics.ticks++
            } else if (animator.ambientActive && ambientPermitted) {
                // Ambient loops redraw at most once every 33 ms.
                now = withInfiniteAnimationFrameMillis { it }
                // Compared against the last published time, so skipped frames write no state and
                // cause no redraw; 33 ms caps ambient redraws near 30 per second.
                if (now - tick.longValue >= WingMotion.AMBIENT_FRAME_MS) {
                    tick.longValue = now; WingDiagnostics.ticks++
                }
            } else return@LaunchedEffect
        }
    }

    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Press seats the mark like a button.
    val seat = animateFloatAsState(
        targetValue = if (pressed && tap != null) 0.97f else 1f,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 380f, visibilityThreshold = 0.0005f),
        label = "wingSeat",
    )

    SideEffect { WingDiagnostics.compositions++ }
    // 72 dp minimum size at the artwork's fixed aspect ratio.
    val hero = modifier
        .sizeIn(minWidth = 72.dp, minHeight = 72.dp)
        .aspectRatio(WingGeometry.ASPECT_RATIO)
    // The non-interactive mark exposes only a test tag; the interactive Wing is a button
    // carrying its name, state label and wing state.
    val access = when {
        // clearAndSetSemantics also drops any semantics from inside the mark, leaving only the
        // test tag.
        !interactive -> hero.clearAndSetSemantics { semanticsTestTag = "veldario_wing_mark" }
        else -> hero
            .testTag("veldario_wing")
            .semantics {
                contentDescription = name
                stateDescription = stateLabel
                wingState = state
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = tap != null,
                onClickLabel = tap?.label,
                role = Role.Button,
            ) {
                tap?.let {
                    haptics.performHapticFeedback(
                        when (it.feel) {
                            TapFeel.Engage -> HapticFeedbackType.Confirm
                            TapFeel.Release -> HapticFeedbackType.ToggleOff
                            TapFeel.Redirect -> HapticFeedbackType.ContextClick
                        }
                    )
                    // The haptic fires before the callback, so the feel comes even if the host
                    // reacts slowly.
                    it.onTap()
                }
            }
    }

    Box(
        modifier = access
            .graphicsLayer {
                // The whole mark scales as one body.
                val s = seat.value
                scaleX = s; scaleY = s
                transformOrigin = TransformOrigin(0.5f, 0.85f) // pressed button sinks at its foot
                // Reading the tick here and in drawBehind keeps per-frame work in the layer and
                // draw phases.
                alpha = animator.compositeAlpha(tick.longValue)
            }
            .drawBehind {
                WingDiagnostics.draws++
                animator.frame(tick.longValue, frame)
                // Draw order is the artwork, then the guest over it, then the focus ring on top.
                if (shieldArt != null) drawShield(frame, shieldArt, rtl, showStage)
                else drawWing(frame, art!!, rtl, showStage)
                if (guest != null) drawGateGuest(guest, frame)
                // Focus ring, inset in pixels.
                if (focused) {
                    // The ring is inset on every side: a 200 px wide mark with a 6 px inset gets a
                    // 188 px wide ring.
                    val insetPx = ring.inset
                    drawRoundRect(
                        color = if (shieldArt != null) Color(0x61D9B46E) else Color(0x6156C6EA),
                        topLeft = Offset(insetPx, insetPx),
                        size = Size(size.width - 2f * insetPx, size.height - 2f * insetPx),
                        cornerRadius = CornerRadius(ring.radius),
                        style = ring.stroke,
                    )
                }
            },
    )
}

/**
 * Reduced motion: true when the system has animations off (read once), otherwise the
 * app's [com.veldario.vpn.ui.design.LocalMotionPolicy] decides.
 */
@Composable
fun rememberWingReducedMotion(): Boolean {
    // Read once per call site; a later system change is not picked up until that site leaves and
    // re-enters composition.
    val systemOff = remember { SystemMotion.animationsOff() }
    return if (systemOff) true else LocalMotionPolicy.current.reduceMotion
}
