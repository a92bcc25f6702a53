package com.veldario.vpn.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.theme.LocalVeldarioTokens
import com.veldario.vpn.ui.theme.VeldarioTokens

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

/**
 * Rolling value transition: whenever [value] changes, the old text rolls out and the new one rolls
 * in using [VeldarioMotion.roll] for the given [direction].
 */
@Composable
fun RollingValueText(
    value: String,
    direction: Int = 0,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontWeight: FontWeight? = null,
    modifier: Modifier = Modifier,
    /** Optional lambda override so a colour-cycling caption can recompose only its
     * immediate text-draw scope. */
    colorProducer: ColorProducer? = null,
) {
    AnimatedContent(
        targetState = value,
        modifier = modifier,
        label = "rollingValue",
        transitionSpec = { VeldarioMotion.roll(direction) },
        contentKey = { it },
    ) { animatedValue ->
        if (colorProducer != null) {
            // BasicText takes no fontWeight parameter, so the weight is merged into the style to
            // match the Text branch.
            val drawStyle = if (fontWeight != null) style.merge(TextStyle(fontWeight = fontWeight)) else style
            BasicText(
                text = animatedValue,
                style = drawStyle,
                color = colorProducer,
            )
        } else {
            Text(
                text = animatedValue,
                color = color,
                fontWeight = fontWeight,
                style = style,
            )
        }
    }
}

/**
 * A single 0→1 clock for entrance reveals, eased with [VeldarioMotion.ease]. Each consumer reads a
 * per-item progress from it and does only cheap graphicsLayer draws, so a long revealed list costs
 * one animation coroutine instead of one per row. The animation starts once on first composition.
 */
@Composable
fun rememberEntranceClock(durationMs: Int): State<Float> {
    val clock = remember { Animatable(0f) }
    // Keyed on Unit, this runs once while the clock stays composed. A later durationMs change does
    // not restart it, and leaving composition resets the reveal to 0.
    LaunchedEffect(Unit) { clock.animateTo(1f, tween(durationMs, easing = VeldarioMotion.Ease)) }
    return clock.asState()
}

/**
 * Per-item progress window of a [rememberEntranceClock]: item [index] starts after
 * `min(index, capIndex) * stepFraction` and runs a [windowFraction] of the whole clock span,
 * clamped to 0..1, so items past the cap all start together instead of waiting out their stagger.
 */
fun staggeredEntranceProgress(
    clock: Float,
    index: Int,
    capIndex: Int = 8,
    stepFraction: Float = 0.055f,
    windowFraction: Float = 0.5f,
): Float {
    val start = minOf(index, capIndex) * stepFraction
    // With the defaults, index 3 starts at 0.165 and at clock 0.4 reads (0.4 - 0.165) / 0.5 ≈
    // 0.47. The capped item starts at 8 × 0.055 = 0.44 and finishes at 0.94. While capIndex ×
    // stepFraction + windowFraction stays at or below 1, every item reaches full progress before
    // the clock ends.
    return ((clock - start) / windowFraction).coerceIn(0f, 1f)
}

/**
 * The shared entrance transform: alpha plus a small rise from [riseDp], gated by
 * [staggeredEntranceProgress]. graphicsLayer lambda → layer invalidation only, no recomposition
 * per frame.
 */
fun Modifier.staggeredEntrance(
    clock: State<Float>,
    index: Int,
    capIndex: Int = 8,
    stepFraction: Float = 0.055f,
    riseDp: Dp = 12.dp,
): Modifier = graphicsLayer {
    // windowFraction is not passed, so this transform always uses the default window of 0.5.
    val t = staggeredEntranceProgress(clock.value, index, capIndex, stepFraction)
    alpha = t
    // At t = 0 the item sits riseDp below its place and settles at 0 when t reaches 1.
    translationY = (1f - t) * riseDp.toPx()
}

/** Quantized reachability state, so colour changes follow bucket crossings rather than every
 * raw millisecond change. */
enum class LatencyBucket { Fast, Mid, Slow, Unmeasured }

/** Quantize a measurement into a bucket: a timeout is slow, a missing value is unmeasured, under
 * 250 ms is fast, under 600 ms mid, else slow. */
fun latencyBucket(pingMillis: Long?, timedOut: Boolean = false): LatencyBucket = when {
    // Timeout is checked before the value, so a timed-out probe reads slow even if a ping is also
    // present.
    timedOut -> LatencyBucket.Slow
    pingMillis == null -> LatencyBucket.Unmeasured
    // Bounds are exclusive: exactly 250 ms is Mid and exactly 600 ms is Slow.
    pingMillis < 250 -> LatencyBucket.Fast
    pingMillis < 600 -> LatencyBucket.Mid
    else -> LatencyBucket.Slow
}

/**
 * The bucket→colour mapping. [tokens] and [errorInk] come from the caller, so nothing here
 * hard-codes a theme default.
 */
fun bucketColor(bucket: LatencyBucket, tokens: VeldarioTokens, errorInk: Color): Color = when (bucket) {
    LatencyBucket.Fast -> tokens.success
    LatencyBucket.Mid -> tokens.warning
    LatencyBucket.Slow -> errorInk
    LatencyBucket.Unmeasured -> tokens.muted
}

/** View-layer convenience: resolves both the tokens and the error colour from the current theme. */
@Composable
@ReadOnlyComposable
fun bucketColor(bucket: LatencyBucket): Color =
    bucketColor(bucket, LocalVeldarioTokens.current, MaterialTheme.colorScheme.error)
