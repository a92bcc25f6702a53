package com.veldario.vpn.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipRect
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

// Builds the sparkline paths in the draw cache and draws the under-fill gradient, the line
// and the animated live-edge segment and dot.
private fun CacheDrawScope.miniSparklineDrawWithCache(
    series: List<Float>,
    linePath: Path,
    fillPath: Path,
    chartFill: Color,
    color: Color,
    reveal: Animatable<Float, *>,
    edge: Animatable<Float, *>,
): DrawResult {
    // With fewer than two points there is no segment, and lastIndex - 1 below would be negative.
    if (series.size < 2) return onDrawBehind { miniSparklineEmptyDraw(color, this) }
    // For example, a width of 300 with 7 points gives a stepX of 50.
    val stepX = size.width / (series.lastIndex).coerceAtLeast(1)
    val strokePx = 4.0f
    val strokeStyle = androidx.compose.ui.graphics.drawscope.Stroke(
        width = strokePx,
    )

    // Line path up to the point before the live edge (rebuilt into the cached Path objects,
    // so no per-frame allocation).
    linePath.rewind()
    val first = miniSparklinePointAt(stepX, this, series, 0)
    linePath.moveTo(first.x, first.y)
    // Stops before the last index: the final segment is drawn separately with drawLine, so it can
    // animate toward the new sample.
    for (i in 1 until series.lastIndex) {
        val p = miniSparklinePointAt(stepX, this, series, i)
        linePath.lineTo(p.x, p.y)
    }

    // Area fill path: all points, closed to the bottom.
    fillPath.rewind()
    fillPath.moveTo(first.x, size.height)
    for (i in series.indices) {
        val p = miniSparklinePointAt(stepX, this, series, i)
        fillPath.lineTo(p.x, p.y)
    }
    val last = miniSparklinePointAt(stepX, this, series, series.lastIndex)
    fillPath.lineTo(last.x, size.height)
    fillPath.close()
    val fillBrush = Brush.verticalGradient(
        colors = listOf(chartFill.copy(alpha = 0.20f), chartFill.copy(alpha = 0.0f)),
        startY = 0.0f,
        endY = size.height,
    )

    // Live-edge endpoint: interpolated between old and new last point using `edge`.
    val prevLast = miniSparklinePointAt(stepX, this, series, series.lastIndex - 1)
    val newLast = miniSparklinePointAt(stepX, this, series, series.lastIndex)

    // Activity 0..1 scales the dot's alpha.
    val activity = series.last().coerceIn(0.0f, 1.0f)

    // Animated values are read only inside this lambda, so each frame redraws without rebuilding
    // the paths.
    return onDrawBehind {
        // Reveal x: animated progress along the full chart width so the trace
        // draws in left-to-right.
        val revealX = size.width * reveal.value
        val edgeT = edge.value
        val edgeX = prevLast.x + (newLast.x - prevLast.x) * edgeT
        val edgeY = prevLast.y + (newLast.y - prevLast.y) * edgeT
        // Clipping the fill to the nearer of the two edges keeps it from running ahead of either
        // the trace reveal or the live edge.
        val clipRight = min(revealX, edgeX)

        clipRect(0.0f, 0.0f, clipRight, size.height) {
            drawPath(fillPath, fillBrush)
        }

        clipRect(0.0f, 0.0f, revealX, size.height) {
            drawPath(linePath, color, style = strokeStyle)
            drawLine(color, prevLast, Offset(edgeX, edgeY), strokeWidth = strokePx)

            // Dot at the leading edge: grows with the edge progress and fades in and out
            // as the new sample lands.
            val baseRadius = 3.0f
            val pulseRadius = baseRadius + 2.0f * edgeT
            // Ranges from 0.2 to 1, so an idle series still shows a faint dot.
            val glowAlpha = 0.20f + 0.80f * activity
            // sin(edgeT * PI) is zero at 0 and 1 and peaks at 0.5. With edgeT 0.5 and activity 1
            // the alpha is 1, and the dot is skipped when it would be invisible.
            val pulse = sin(edgeT * PI).toFloat() * glowAlpha
            if (pulse > 0.0f) {
                drawCircle(
                    color = color,
                    radius = pulseRadius,
                    center = Offset(edgeX, edgeY),
                    alpha = pulse,
                )
            }
        }
    }
}

private fun connectionMetricsLambda(it: Long): Long = it
