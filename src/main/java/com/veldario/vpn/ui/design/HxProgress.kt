/*
 * Draws three progress visuals in Compose: a linear rail, a two-arc ring and a skeleton sheen.
 * Each takes its colors from Hx.colors. Each either animates toward a clamped target or runs an
 * infinite loop gated by rememberLoopPermit; without a permit the loop is replaced by a still
 * frame. Geometry is built once per size in drawWithCache, while animated values are read inside
 * onDrawBehind, so a frame change only redraws. Semantics expose a progress range or a
 * description, or are cleared.
 */
package com.veldario.vpn.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * The linear tunnel rail. Determinate under a bar, indeterminate when not. Without
 * a loop permit the indeterminate band is drawn at a fixed position instead of
 * travelling.
 */
@Composable
fun HxLinearProgress(
    progress: Float?,
    modifier: Modifier = Modifier,
    tone: HxTone = HxTone.Working,
    height: Dp = 6.dp,
    contentDescription: String? = null,
) {
    val c = Hx.colors
    val motion = Hx.motion
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Working keeps fg null and falls back to the ice gradient. Any other tone becomes a two-stop
    // gradient of one color, so both paths give drawRoundRect a Brush.
    val fg = if (tone == HxTone.Working) null else c.tone(tone)
    val inkBrush = remember(c, fg) {
        if (fg != null) Brush.linearGradient(listOf(fg, fg)) else HxGradients.ice(c)
    }

    // The target is clamped before animating, so 1.3 animates to 1. The State is read only inside
    // the draw lambda.
    val determinate = if (progress != null) {
        animateFloatAsState(
            targetValue = progress.coerceIn(0f, 1f),
            animationSpec = motion.spec(VeldarioMotion.spatialSlow()),
            label = "hxProgress",
        )
    } else null

    // The loop runs only when indeterminate and permitted; otherwise phase is null and the band
    // sits at a fixed phase.
    val sweep = rememberLoopPermit(progress == null)
    val phase = if (sweep) {
        rememberInfiniteTransition(label = "hxIndeterminate").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "hxIndeterminatePhase",
        )
    } else null

    // The clipped bgDeep background is the empty track; the ink is drawn over it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(HxShapes.pill)
            .background(c.bgDeep)
            .semantics(mergeDescendants = false) {
                if (contentDescription != null) this.contentDescription = contentDescription
                // Accessibility reports the clamped target at once, not the animated value, or
                // Indeterminate when progress is null.
                progressBarRangeInfo = if (progress != null) {
                    ProgressBarRangeInfo(progress.coerceIn(0f, 1f), 0f..1f)
                } else ProgressBarRangeInfo.Indeterminate
            }
            .drawWithCache {
                // Half the height as radius gives fully rounded band ends.
                val radius = CornerRadius(size.height / 2f, size.height / 2f)
                onDrawBehind {
                    val start: Float
                    val width: Float
                    if (determinate != null) {
                        start = 0f
                        width = size.width * determinate.value
                    } else {
                        // A band 40% of the rail wide travelling left→right; held at a fixed phase without a loop.
                        val t = phase?.value ?: 0.25f
                        val band = size.width * 0.4f
                        // On a 200px rail the band is 80. At t=0 start is -80, fully off the left;
                        // at t=1 it is 200, fully off the right. The held phase 0.25 gives -80 +
                        // 280*0.25 = -10.
                        start = -band + (size.width + band) * t
                        width = band
                    }
                    // Determinate progress of 0 gives width 0, so nothing is drawn.
                    if (width > 0f) {
                        // Mirroring flips the span around the rail. Start -10 with width 80
                        // becomes 200+10-80 = 130, covering 130..210, so RTL fills and sweeps from
                        // the right edge.
                        val mirroredStart = if (isRtl) size.width - start - width else start
                        drawRoundRect(
                            brush = inkBrush,
                            topLeft = Offset(mirroredStart, 0f),
                            size = Size(width, size.height),
                            cornerRadius = radius,
                        )
                    }
                }
            },
    )
}

/**
 * The two-arc service ring. Outer ring = data consumed, inner ring = time
 * elapsed. The tone owns the outer arc; the inner arc rides in a softened value.
 */
@Composable
fun HxServiceRing(
    dataFraction: Float?,
    timeFraction: Float?,
    tone: HxTone,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    stroke: Dp = if (size < 40.dp) 3.dp else 5.dp,
    contentDescription: String? = null,
    center: (@Composable () -> Unit)? = null,
) {
    val c = Hx.colors
    val motion = Hx.motion

    // Both values start at 0, so the first composition sweeps the arcs up from empty.
    val dataAnim = remember { Animatable(0f) }
    val timeAnim = remember { Animatable(0f) }
    // A new fraction restarts this effect, cancelling any running animation and continuing from
    // the current value. Null animates toward 0.
    LaunchedEffect(dataFraction) {
        val target = (dataFraction ?: 0f).coerceIn(0f, 1f)
        // With reduced motion the value jumps straight to the target.
        if (motion.reduceMotion) dataAnim.snapTo(target)
        else dataAnim.animateTo(target, VeldarioMotion.spatialSlow())
    }
    LaunchedEffect(timeFraction) {
        val target = (timeFraction ?: 0f).coerceIn(0f, 1f)
        if (motion.reduceMotion) timeAnim.snapTo(target)
        else timeAnim.animateTo(target, VeldarioMotion.spatialSlow())
    }

    // Verified, Working and Idle map to the accent, or iceSoft when soft. Other tones use their
    // own tone color. The soft variant is always drawn at 70% alpha.
    fun toneValue(t: HxTone, soft: Boolean): Color {
        // Neutral states still carry an arc — they use the accent value.
        val core = when (t) {
            HxTone.Verified, HxTone.Working, HxTone.Idle -> c.accent
            else -> c.tone(t)
        }
        return if (!soft) core
        else when (t) {
            HxTone.Verified, HxTone.Working, HxTone.Idle -> c.iceSoft.copy(alpha = 0.7f)
            else -> c.tone(t).copy(alpha = 0.7f)
        }
    }
    val outerColor = toneValue(tone, soft = false)
    val innerColor = toneValue(tone, soft = true)

    // clearAndSetSemantics also hides the center content from accessibility when no description is
    // given.
    val a11y = if (contentDescription != null) Modifier.semantics(mergeDescendants = false) {
        this.contentDescription = contentDescription
    } else Modifier.clearAndSetSemantics { }

    Box(
        modifier = modifier
            .size(size)
            .then(a11y)
            .drawWithCache {
                // Strokes are centered on the arc path, so insetting by half a stroke keeps the
                // outer ring inside the box. With 5px: gap 4.5, inset 2.5, innerInset 2.5+5+4.5 =
                // 12. A 56px box gives a 51px outer oval and a 32px inner one.
                val outerStrokePx = stroke.toPx()
                val gap = outerStrokePx * 0.9f
                val inset = outerStrokePx / 2f
                val innerInset = inset + outerStrokePx + gap
                val outerStyle = Stroke(width = outerStrokePx, cap = StrokeCap.Round)
                // The inner ring is drawn at 80% of the outer stroke width.
                val innerStyle = Stroke(width = outerStrokePx * 0.8f, cap = StrokeCap.Round)
                val outerSize = Size(this.size.width - inset * 2f, this.size.height - inset * 2f)
                val innerSize = Size(
                    this.size.width - innerInset * 2f,
                    this.size.height - innerInset * 2f,
                )
                val track = c.hairline
                // Full-circle tracks are drawn first, then the value arcs. These start at -90° (12
                // o'clock) and sweep clockwise by fraction × 360.
                onDrawBehind {
                    // tracks
                    drawArc(
                        color = track,
                        startAngle = -90f, sweepAngle = 360f, useCenter = false,
                        topLeft = Offset(inset, inset), size = outerSize, style = outerStyle,
                    )
                    drawArc(
                        color = track,
                        startAngle = -90f, sweepAngle = 360f, useCenter = false,
                        topLeft = Offset(innerInset, innerInset), size = innerSize, style = innerStyle,
                    )
                    // data (outer, tone)
                    if (dataFraction != null && dataAnim.value > 0f) {
                        // A null fraction hides the arc at once, even while its animation is still
                        // running back toward 0.
                        drawArc(
                            color = outerColor,
                            startAngle = -90f,
                            sweepAngle = 360f * dataAnim.value,
                            useCenter = false,
                            topLeft = Offset(inset, inset),
                            size = outerSize,
                            style = outerStyle,
                        )
                    }
                    // time (inner, softened)
                    if (timeFraction != null && timeAnim.value > 0f) {
                        // Uses the same rule as the outer arc, drawn on the inner oval with the
                        // softened color.
                        drawArc(
                            color = innerColor,
                            startAngle = -90f,
                            sweepAngle = 360f * timeAnim.value,
                            useCenter = false,
                            topLeft = Offset(innerInset, innerInset),
                            size = innerSize,
                            style = innerStyle,
                        )
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The optional center slot is laid out centered inside the ring.
        center?.invoke()
    }
}

/**
 * A skeleton placeholder: a clipped surface block with a sheen band sweeping
 * across it while looping is permitted.
 */
@Composable
fun HxSkeleton(
    modifier: Modifier = Modifier,
    shape: Shape = HxShapes.chip,
) {
    val c = Hx.colors
    // The skeleton always asks to loop; the permit alone decides whether the sheen moves.
    val sweep = rememberLoopPermit(true)
    val progress = if (sweep) {
        rememberInfiniteTransition(label = "hxSkeleton").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2600, easing = VeldarioMotion.breathEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "hxSkeletonSheen",
        )
    } else null
    Box(
        modifier = modifier
            .clip(shape)
            .background(c.surface2)
            .clearAndSetSemantics { }
            .drawWithCache {
                // The band is 60% of the block's width. Its gradient is defined over 0..bandWidth
                // and then shifted with translate.
                val bandWidth = size.width * 0.6f
                val brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        c.glassHighlight,
                        Color.Transparent,
                    ),
                    startX = 0f,
                    endX = bandWidth,
                )
                onDrawBehind {
                    // Without a loop permit the block stays still, no band.
                    if (progress != null) {
                        // Uses the same entry and exit formula as the rail. On a 100px block the
                        // band is 60, so start runs from -60 (hidden left) to 100 (hidden right).
                        val start = -bandWidth + (size.width + bandWidth) * progress.value
                        // Translating moves the rect and the gradient together, so the highlight
                        // stays centered in the band. Drawing outside the block is cut off by the
                        // clip.
                        translate(left = start) {
                            drawRect(
                                brush = brush,
                                size = androidx.compose.ui.geometry.Size(bandWidth, size.height),
                            )
                        }
                    }
                }
            },
    )
}
