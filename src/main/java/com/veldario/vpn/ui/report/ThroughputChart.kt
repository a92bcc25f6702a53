package com.veldario.vpn.ui.report

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection

import com.veldario.vpn.ui.connect.ThroughputSample
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.rememberLoopPermit

/**
 * Live throughput trace, drawn by hand:
 *
 *  - **One download line** (accent, 2.5 px). The **upload** trace rides
 *    underneath at thin weight + low alpha; the download line is also filled
 *    to the floor with a low-alpha top-down accent gradient. Both colors come
 *    from the palette.
 *  - **At most [CHART_WINDOW] points.**
 *  - **Y axis auto-scales** by the shared [niceCeiling] ladder (caption corner
 *    label). Fewer than two samples → a plain notice.
 *  - **a11y** — one static `contentDescription` summary ("now / peak download").
 *  - RTL mirrors the time axis.
 */

private const val MIN_SCALE_BYTES = 32_000L

/** Draws the newest [CHART_WINDOW] entries of [samples]. */
@Composable
fun ThroughputChart(
    samples: List<ThroughputSample>,
    modifier: Modifier = Modifier,
) {
    val palette = Hx.colors
    val motion = Hx.motion
    val lang = currentLanguage
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    val window = if (samples.size > CHART_WINDOW) samples.takeLast(CHART_WINDOW) else samples
    // Upload counts toward the peak too, so a busy upload keeps its thin trace inside the plot.
    val observedPeak = window.maxOfOrNull { maxOf(it.downBytesPerSecond, it.upBytesPerSecond) } ?: 0L
    // Floor of 32_000 B/s (256 kbit/s) goes through niceCeiling: 256_000 × 1.1 = 281_600 bits, so
    // the lowest ceiling is 512 kbit/s = 64_000 B/s.
    val targetScale = niceCeiling(maxOf(observedPeak, MIN_SCALE_BYTES))

    // The target steps along the nice-ceiling ladder as traffic rises and falls,
    // and the drawn ceiling glides between steps (snaps under reduce motion).
    val ceiling = remember { Animatable(targetScale.toFloat()) }
    // A new target restarts this effect, and animateTo continues from the ceiling's current value.
    LaunchedEffect(targetScale, motion.reduceMotion) {
        if (motion.reduceMotion) {
            ceiling.snapTo(targetScale.toFloat())
        } else {
            ceiling.animateTo(targetScale.toFloat(), VeldarioMotion.spatialSlow())
        }
    }

    // Entrance draw-in: the traces grow upward from the floor, once.
    val reveal = remember { Animatable(if (motion.reduceMotion) 1f else 0f) }
    LaunchedEffect(Unit) {
        reveal.animateTo(
            1f,
            animationSpec = tween(durationMillis = 900, easing = VeldarioMotion.emphasizedDecelerate),
        )
    }

    // The trace slides by one sample spacing (1000 ms linear) when a new sample
    // arrives. Driven by a [0,1] fraction — 1 = old by one step, 0 = settled on
    // the newest sample — so a fresh sample (change in [newestStamp]) snaps to 1
    // and glides to 0. Gated by the shared loop permit.
    val newestStamp = window.lastOrNull()?.atMillis
    val animate = rememberLoopPermit(window.size > 1)
    val slide = remember { Animatable(0f) }
    // Keyed on the newest timestamp, so only a sample with a new atMillis restarts the slide.
    // Without the permit the trace sits settled at 0.
    LaunchedEffect(newestStamp, animate) {
        if (!animate) {
            slide.snapTo(0f)
            return@LaunchedEffect
        }
        slide.snapTo(1f)
        slide.animateTo(0f, tween(durationMillis = 1000, easing = LinearEasing))
    }

    // Current and peak download for the accessibility summary.
    val downNow = window.lastOrNull()?.downBytesPerSecond
    val downPeak = window.maxOfOrNull { it.downBytesPerSecond } ?: 0L
    val nowText = downNow?.let { HxFormat.speed(it, lang) } ?: "—"
    val peakText = HxFormat.speed(downPeak, lang)
    val description = ReportCopy.chartDescription.with("now" to nowText, "peak" to peakText).resolve(lang)

    val traceModifier = modifier
        .fillMaxWidth()
        .height(HxSize.rowTall * 2 + HxSpace.lg)
        .testTag("report_chart")
        .clearAndSetSemantics { contentDescription = description }
        .drawWithCache {
            val linePath = Path()
            val areaPath = Path()
            val upPath = Path()
            // Reused every frame; sized so any index of a window of at most CHART_WINDOW fits.
            val xs = FloatArray(CHART_WINDOW + 1)
            val ysDown = FloatArray(CHART_WINDOW + 1)
            val ysUp = FloatArray(CHART_WINDOW + 1)
            val downStroke = Stroke(
                width = HxSize.hairline.toPx() * 2.5f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            val upStroke = Stroke(
                width = HxSize.hairline.toPx() * 1.5f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            val grid = Stroke(width = HxSize.hairline.toPx())
            val areaBrush = Brush.verticalGradient(
                listOf(palette.accent.copy(alpha = 0.30f), palette.accent.copy(alpha = 0.02f)),
            )
            val haloColor = palette.accent.copy(alpha = 0.22f)
            val dotRadius = HxSize.hairline.toPx() * 3.5f
            val topPad = HxSpace.xl.toPx()
            val bottom = size.height - HxSize.hairline.toPx()
            val plotH = bottom - topPad
            val count = window.size
            // Dividing by CHART_WINDOW − 1 makes a full 60-sample window span the width exactly;
            // shorter windows fill only the right-hand part.
            val xStep = size.width / (CHART_WINDOW - 1).toFloat() // newest pinned to the right

            onDrawBehind {
                // Faint horizontal grid (3 rails).
                for (i in 0 until 3) {
                    // The three rails sit at the floor, mid-height and the top of the plot.
                    val y = bottom - plotH * (i.toFloat() / 2f)
                    drawLine(palette.hairline, Offset(0f, y), Offset(size.width, y), grid.width)
                }
                // smoothPath and the head dot need at least two points; the Box shows the empty
                // notice instead.
                if (count < 2) return@onDrawBehind

                // Reading the Animatable values here, in the draw phase, redraws each animation
                // frame without recomposing. The floor of 1 keeps the division below finite.
                val scaleY = ceiling.value.coerceAtLeast(1f)
                val growth = reveal.value // 0→1 growth factor for the draw-in
                // 1 → begins one step to the right, 0 → settled.
                val arrival = slide.value
                for (i in 0 until count) {
                    // Samples back from the newest (0 = newest), pushed right by the arrival fraction.
                    val back = (count - 1 - i) - arrival
                    // Newest pinned to the right edge, older to the left.
                    val ltrX = size.width - back * xStep
                    // At arrival 1 the newest point sits one step past the edge (back = −1) and
                    // the oldest one step outside the other edge, and the clip hides both.
                    xs[i] = if (rtl) size.width - ltrX else ltrX
                    // The ceiling glides, so a sample can briefly exceed it; clamping keeps the
                    // trace inside the plot.
                    val downRatio = (window[i].downBytesPerSecond / scaleY).coerceIn(0f, 1f)
                    val upRatio = (window[i].upBytesPerSecond / scaleY).coerceIn(0f, 1f)
                    // The reveal factor scales every height, so the whole trace starts on the
                    // floor and rises together.
                    ysDown[i] = bottom - plotH * downRatio * growth
                    ysUp[i] = bottom - plotH * upRatio * growth
                }
                smoothPath(linePath, xs, ysDown, count)
                smoothPath(upPath, xs, ysUp, count)
                // The area follows the download line, then drops to the floor at both ends so the
                // gradient fills down to it.
                areaPath.reset()
                areaPath.addPath(linePath)
                areaPath.lineTo(xs[count - 1], bottom)
                areaPath.lineTo(xs[0], bottom)
                areaPath.close()

                // Clip to the plot rect so the slide's edge never paints outside.
                clipRect(left = 0f, top = 0f, right = size.width, bottom = size.height, clipOp = ClipOp.Intersect) {
                    // Download fill, then the underlying upload trace (thin, low
                    // alpha), then a single crisp download line on top.
                    drawPath(areaPath, areaBrush)
                    drawPath(upPath, palette.iceSoft.copy(alpha = 0.75f), style = upStroke)
                    drawPath(linePath, palette.accent, style = downStroke)
                }

                // Dot with a halo on the newest download point.
                val headX = xs[count - 1]
                val headY = ysDown[count - 1]
                drawCircle(haloColor, dotRadius * 2.6f, Offset(headX, headY))
                drawCircle(palette.iceStart, dotRadius, Offset(headX, headY))
            }
        }

    Box(modifier = traceModifier, contentAlignment = Alignment.TopStart) {
        // The caption shows targetScale, so it jumps to the new step while the drawn ceiling is
        // still gliding.
        if (window.size < 2) {
            // Fewer than two samples: a plain notice.
            Text(
                text = text(ReportCopy.chartEmpty),
                style = Hx.type.bodySmall,
                color = Hx.colors.textFaint,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = HxSpace.lg),
                textAlign = TextAlign.Center,
            )
        } else {
            // Y-axis ceiling caption.
            Text(
                text = HxFormat.speed(targetScale, lang),
                style = Hx.type.caption,
                color = Hx.colors.textFaint,
            )
        }
    }
}

/** How many of the newest samples the chart draws. */
const val CHART_WINDOW = 60

/** Smooth path through the samples: each segment is a cubic with both control points at the horizontal midpoint. */
private fun smoothPath(path: Path, xs: FloatArray, ys: FloatArray, count: Int) {
    path.reset()
    path.moveTo(xs[0], ys[0])
    for (i in 1 until count) {
        val midX = (xs[i - 1] + xs[i]) / 2f
        // Both control points share the endpoints' heights, so each segment stays between the two
        // sample heights and never pokes above the ceiling or below the floor.
        path.cubicTo(midX, ys[i - 1], midX, ys[i], xs[i], ys[i])
    }
}

/**
 * Round a peak up to the next "nice" ladder value (compared in bits/second with
 * 10 % headroom, 1.25× beyond the ladder) — the chart's Y-axis ceiling.
 * Returns bytes/second.
 */
fun niceCeiling(bytesPerSecond: Long): Long {
    // Multiplying by a Double keeps large byte rates from overflowing Long.
    val bitsPerSecond = bytesPerSecond * 8.0
    val ladder = doubleArrayOf(
        256_000.0, 512_000.0, 1e6, 2e6, 5e6, 1e7, 2e7, 5e7,
        1e8, 2e8, 5e8, 1e9,
    )
    // Example: 1_000_000 B/s is 8e6 bits, which needs 8.8e6, so 1e7 is picked and 1_250_000 B/s
    // returned. Above about 909 Mbit/s the ladder runs out and the raw bits get 25 % headroom
    // instead.
    val pickedBps = ladder.firstOrNull { it >= bitsPerSecond * 1.1 } ?: bitsPerSecond * 1.25
    return (pickedBps / 8.0).toLong()
}
