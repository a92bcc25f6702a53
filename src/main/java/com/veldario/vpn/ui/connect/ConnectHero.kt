package com.veldario.vpn.ui.connect

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxSharedScope
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.hxSharedBounds
import com.veldario.vpn.ui.design.rememberLoopPermit
import com.veldario.vpn.ui.wing.VeldarioWing
import com.veldario.vpn.ui.wing.guest.rememberGateGuest
import com.veldario.vpn.ui.wing.rememberWingReducedMotion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Weights in HeroLight are indexed by position in this list, and the brushes in ConnectHero are
 * built in the same order, so light.weights must hold one entry per HxTone in entries order.
 */
internal val LightTones = HxTone.entries

/**
 * Maps a connection status to the hero's light behind the gate: its tone,
 * resting level, and optional pulse cycle.
 */
fun heroLightOf(status: ConnectionStatus): HeroLightSpec = when (status.state) {
    // A faint, steady working light.
    ConnectionState.Disconnected -> HeroLightSpec(HxTone.Working, 0.24f, null)
    ConnectionState.NeedsSubscription -> HeroLightSpec(HxTone.Idle, 0.12f, null)
    ConnectionState.Choosing,
    ConnectionState.Preparing,
    -> HeroLightSpec(HxTone.Working, 0.30f, 1400)
    ConnectionState.Connecting -> HeroLightSpec(HxTone.Working, 0.36f, 1400)
    // Deliberately brighter than Connecting.
    ConnectionState.Verifying -> HeroLightSpec(HxTone.Working, 0.42f, null)
    ConnectionState.Connected -> HeroLightSpec(HxTone.Verified, 0.44f, null)
    ConnectionState.Reconnecting,
    ConnectionState.KillSwitchBlocked,
    -> HeroLightSpec(HxTone.Caution, 0.34f, 1200)
    ConnectionState.Disconnecting -> HeroLightSpec(HxTone.Idle, 0.14f, null)
    ConnectionState.Failed -> HeroLightSpec(HxTone.Alert, 0.30f, null)
    // Disabled shows Alert only when the status itself is Alert; otherwise it shows Idle.
    ConnectionState.Disabled ->
        HeroLightSpec(
            if (status.tone == HxTone.Alert) HxTone.Alert else HxTone.Idle,
            0.14f,
            null,
        )
    // Error takes the tone carried by the status rather than a fixed one.
    ConnectionState.Error -> HeroLightSpec(status.tone, 0.24f, null)
}

/**
 * Remembers the hero's [HeroLight] and animates it toward the light of
 * [status]: tone weights and resting level shift, the leak follows the
 * Connected state, and state changes fire a ripple or flare.
 */
@Composable
fun rememberHeroLight(
    status: ConnectionStatus,
    policy: MotionPolicy,
): HeroLight {
    // Keyed on nothing, so the same animatables persist across status changes and each transition
    // starts from the current values.
    val light = remember { HeroLight() }
    val spec = heroLightOf(status)
    val state = status.state

    // State is a key as well as spec because some states share a spec (Choosing and Preparing,
    // Reconnecting and KillSwitchBlocked) but differ in flashes. Any key change cancels the
    // running animations and restarts them from the current values.
    LaunchedEffect(spec, state, policy.reduceMotion) {
        val reduced = policy.reduceMotion
        // On the first run (all light still at zero) weights and leak snap
        // and no flashes play.
        val resting = light.level.value == 0f &&
            light.weights.all { it.value == 0f }
        // coroutineScope keeps the effect alive until every launched animation finishes or the
        // keys change.
        return@LaunchedEffect coroutineScope {
            LightTones.forEachIndexed { index, tone ->
                val target = if (tone == spec.tone) 1f else 0f
                launch {
                    if (resting || reduced) {
                        light.weights[index].snapTo(target)
                    } else {
                        light.weights[index].animateTo(target, VeldarioMotion.lightShift())
                    }
                }
            }
            launch {
                when {
                    // Reduce Motion snaps the level.
                    reduced -> light.level.snapTo(spec.level)
                    // The first run eases the level in.
                    resting -> light.level.animateTo(
                        spec.level,
                        tween(
                            durationMillis = 1050,
                            easing = VeldarioMotion.gateEasing,
                        ),
                    )
                    else -> light.level.animateTo(spec.level, VeldarioMotion.spatialSlow())
                }
            }
            // The leak is lit only while connected: it spreads in after a
            // short delay and recedes otherwise.
            launch {
                if (reduced || resting) {
                    light.leak.snapTo(if (state == ConnectionState.Connected) 1f else 0f)
                } else {
                    val target = if (state == ConnectionState.Connected) 1f else 0f
                    if (target > 0f) {
                        // If the state leaves Connected during this delay, the restart cancels it
                        // and the leak never begins to spread.
                        delay(250L)
                        light.leak.animateTo(
                            target,
                            tween(1400, easing = VeldarioMotion.emphasizedDecelerate),
                        )
                    } else {
                        light.leak.animateTo(0f, VeldarioMotion.mediumOut())
                    }
                }
            }
            // Discrete flashes: a ripple and flare on connect, a smaller flare
            // on failure; failure and any other state fade out a running ripple,
            // and states other than these fade out a running flare.
            if (!resting && !reduced) {
                when (state) {
                    ConnectionState.Connected -> {
                        launch {
                            light.ripple.snapTo(0f)
                            light.ripple.animateTo(
                                1f,
                                tween(1400, easing = VeldarioMotion.emphasizedDecelerate),
                            )
                            // This returns the ripple to zero after it reaches 1. Rings draw only
                            // while the ripple is above zero, so it must end at zero.
                            light.ripple.snapTo(0f) // discrete: no hold, no reverse
                        }
                        launch { flare(light, peak = 0.26f, durationMillis = 1400) }
                    }
                    ConnectionState.Failed -> {
                        launch {
                            flare(light, peak = 0.18f, durationMillis = 600)
                        }
                        launch {
                            if (light.ripple.value > 0f) {
                                light.ripple.animateTo(0f, VeldarioMotion.mediumOut())
                            }
                        }
                    }
                    else -> {
                        launch {
                            // Only a ripple still in flight is faded, so an idle ripple isn't
                            // animated.
                            if (light.ripple.value > 0f) {
                                light.ripple.animateTo(0f, VeldarioMotion.mediumOut())
                            }
                        }
                        launch {
                            if (light.flare.value > 0f) {
                                light.flare.animateTo(0f, VeldarioMotion.mediumOut())
                            }
                        }
                    }
                }
            } else {
                launch {
                    light.ripple.snapTo(0f)
                    light.flare.snapTo(0f)
                }
            }
        }
    }

    return light
}

/** A brief bloom: rises to [peak] in a quarter of [durationMillis], then fades back to zero. */
private suspend fun flare(light: HeroLight, peak: Float, durationMillis: Int) {
    // Restarts from zero so a new flare never stacks on a running one. The whole flare takes 1.25
    // × durationMillis; for example, 1400 gives 350 ms up and 1400 ms down.
    light.flare.snapTo(0f)
    light.flare.animateTo(
        peak,
        tween(durationMillis / 4, easing = VeldarioMotion.emphasizedDecelerate),
    )
    light.flare.animateTo(
        0f,
        tween(durationMillis, easing = VeldarioMotion.standard),
    )
}

/**
 * A 0..1 value looping back and forth over [pulseMillis], or null when the
 * light is steady or looping isn't permitted.
 */
@Composable
private fun rememberHeroPulse(pulseMillis: Int?): State<Float>? {
    // The permit is asked for on every call, before the early return, even when the light is
    // steady.
    val looping = rememberLoopPermit(pulseMillis != null)
    if (!looping || pulseMillis == null) return null
    val transition = rememberInfiniteTransition(label = "connectHeroPulse")
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = pulseMillis,
                easing = VeldarioMotion.breathEasing,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "connectHeroPulseValue",
    )
}

/**
 * The connect screen's hero: a semantic light radiating from behind the gate.
 * Every tone draws as a soft radial gradient from one center, fading to
 * transparency; the [HeroLight] weights mix them into the current hue. The
 * wing sits centered on top of the light.
 */
@Composable
fun ConnectHero(
    status: ConnectionStatus,
    light: HeroLight,
    onAction: (ConnectTapAction) -> Unit,
    wingWidth: Dp,
    modifier: Modifier = Modifier,
) {
    val c = Hx.colors
    val policy = Hx.motion
    val spec = heroLightOf(status)
    val pulse = rememberHeroPulse(spec.pulseMillis)
    // Converted to pixels here because the draw lambda has no composition locals.
    val ringStroke = with(LocalDensity.current) { HxSize.hairline.toPx() * 2f }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTag("connect_hero")
            .padding(vertical = HxSpace.lg)
            .drawWithCache {
                // Capped to the canvas so the radii never outgrow it. For example, a 300 px
                // composite gives a 216 px core and a 405 px bloom.
                val compositeWidth = wingWidth.toPx().coerceAtMost(size.width)
                // The light is centered at 56% of the height, below the box's middle.
                val center = Offset(size.width / 2f, size.height * 0.56f) // optical center
                val coreRadius = compositeWidth * 0.72f
                val bloomRadius = compositeWidth * 1.35f
                // Animated values are read only inside onDrawBehind, so their changes redraw
                // without rebuilding these brushes.
                val brushes = LightTones.map { tone -> lightBrush(c, tone, center, coreRadius) }
                val blooms = LightTones.map { tone -> bloomBrush(c, tone, center, bloomRadius) }
                val stroke = Stroke(width = ringStroke)
                val ringInk = c.verified
                onDrawBehind {
                    // Pulse 0..1 maps to −0.08..+0.08. For example, Connecting at 0.36 breathes
                    // between 0.28 and 0.44.
                    val dwell = if (pulse != null) {
                        (pulse.value - 0.5f) * 0.16f // bounded band around the resting level
                    } else {
                        0f
                    }
                    // The flare adds on top of the level. For example, Connected 0.44 plus the
                    // 0.26 peak reaches 0.70, and the clamp keeps any sum within 0..1.
                    val intensity = (light.level.value + light.flare.value + dwell).coerceIn(0f, 1f)
                    for (i in brushes.indices) {
                        val w = light.weights[i].value
                        // During a tone shift two weights are nonzero and both tones draw,
                        // cross-fading. Near-zero weights are skipped.
                        if (w > 0.004f) {
                            // Bloom halo: wider and fainter than the core.
                            drawCircle(
                                brush = blooms[i],
                                radius = bloomRadius,
                                center = center,
                                alpha = (w * intensity).coerceIn(0f, 1f),
                            )
                            // Core light on top of the bloom.
                            drawCircle(
                                brush = brushes[i],
                                radius = coreRadius,
                                center = center,
                                alpha = (w * intensity).coerceIn(0f, 1f),
                            )
                        }
                    }
                    val rippleProgress = light.ripple.value
                    if (rippleProgress > 0f) {
                        // Two staggered rings widen and fade; the trailing one
                        // starts a little later.
                        drawRing(ringInk, center, compositeWidth, rippleProgress, 0.55f, stroke)
                        // The trailing ring starts at progress 0.14 and is rescaled so it still
                        // ends at 1 with the leading ring. For example, progress 0.57 gives 0.5.
                        val trailing = ((rippleProgress - 0.14f) / 0.86f).coerceIn(0f, 1f)
                        if (trailing > 0f) {
                            drawRing(ringInk, center, compositeWidth, trailing, 0.30f, stroke)
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Reduce Motion always keeps the wing reduced; otherwise the wing
        // decides for itself.
        VeldarioWing(
            status = status,
            onAction = onAction,
            modifier = Modifier
                .widthIn(max = wingWidth)
                .fillMaxWidth()
                .hxSharedBounds("wing", HxSharedScope.Gate),
            reducedMotion = if (policy.reduceMotion) true else rememberWingReducedMotion(),
            guest = rememberGateGuest(status),
        )
    }
}

private fun lightBrush(colors: HxColors, tone: HxTone, center: Offset, radius: Float): Brush {
    // This tone-to-color mapping must stay in step with bloomBrush so the core and halo share a
    // hue.
    val ink = when (tone) {
        HxTone.Idle -> colors.idle
        HxTone.Working -> colors.accent // Working draws in the accent
        else -> colors.tone(tone)
    }
    return Brush.radialGradient(
        colorStops = arrayOf(
            0.00f to ink,
            0.32f to ink.copy(alpha = 0.55f),
            0.62f to ink.copy(alpha = 0.16f),
            1.00f to Color.Transparent,
        ),
        center = center,
        radius = radius,
    )
}

/** The bloom halo behind the core light, at lower alpha (0.34 → 0). */
private fun bloomBrush(colors: HxColors, tone: HxTone, center: Offset, radius: Float): Brush {
    val ink = when (tone) {
        HxTone.Idle -> colors.idle
        HxTone.Working -> colors.accent
        else -> colors.tone(tone)
    }
    return Brush.radialGradient(
        colorStops = arrayOf(
            0.00f to ink.copy(alpha = 0.34f),
            0.45f to ink.copy(alpha = 0.10f),
            1.00f to Color.Transparent,
        ),
        center = center,
        radius = radius,
    )
}

/** One ripple ring at [progress], widening and fading as it goes. */
private fun DrawScope.drawRing(
    ink: Color,
    center: Offset,
    wingWidth: Float,
    progress: Float,
    peakAlpha: Float,
    stroke: Stroke,
) {
    // Ease-out: quick widening, slow ending.
    val eased = 1f - (1f - progress) * (1f - progress)
    // The radius grows from 0.20 to 0.66 of the width. For example, progress 0.5 eases to 0.75,
    // which gives 0.545 × width.
    val radius = wingWidth * (0.20f + 0.46f * eased)
    drawCircle(
        color = ink,
        radius = radius,
        center = center,
        alpha = peakAlpha * (1f - progress),
        style = stroke,
    )
}
