package com.veldario.vpn.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.theme.VeldarioTokens
import com.veldario.vpn.ui.theme.LocalVeldarioTokens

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
