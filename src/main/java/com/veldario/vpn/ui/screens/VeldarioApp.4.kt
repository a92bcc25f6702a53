package com.veldario.vpn.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.theme.LocalVeldarioTokens

// A labelled metric with a rolling value, an optional unit, a glow that pulses on surge, and a
// sparkline of the series.
@Composable
private fun PerformanceMetric(
    label: String,
    value: String,
    unit: String,
    color: Color,
    series: List<Float>,
    modifier: Modifier,
    valueColor: Color? = null,
    valueColorProducer: ColorProducer? = null,
    surgePulse: Int = 0,
) {
    Column(
        modifier = modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(label, color = VeldarioMuted, style = MaterialTheme.typography.labelSmall)
        // The magnitude seen on the previous composition, so a change rolls from the old
        // figure toward the new one; NaN marks "never measured", keeping first display static.
        val previous = remember { floatArrayOf(Float.NaN) }
        // Recomputed only when value or unit changes, so recompositions for other reasons neither
        // roll the figure nor overwrite the stored magnitude.
        val direction = remember(value, unit) {
            val current = metricRollMagnitude(value, unit)
            val from = previous[0]
            // An unreadable value keeps the last good magnitude, so the next readable one still
            // rolls from it.
            if (current != null) previous[0] = current
            // Zero means no roll: used on the first measurement and whenever the value can't be
            // read as a magnitude.
            if (current == null || from.isNaN()) 0 else metricTickDirection(from, current)
        }
        // Drives the chart glow: at rest it sits at 1; each positive surgePulse snaps it
        // to 0 and eases back to 1.
        val surge = remember { Animatable(1f) }
        LaunchedEffect(surgePulse) {
            // The default of zero never pulses. A new positive key cancels any running pulse and
            // restarts it from zero.
            if (surgePulse > 0) {
                surge.snapTo(0f)
                surge.animateTo(1f, tween(durationMillis = 320, easing = FastOutSlowInEasing))
            }
        }
        val effectiveValueColor = valueColor ?: VeldarioText
        val headlineStyle = MaterialTheme.typography.headlineSmall
        // The active theme's chart glow tint, read from the CompositionLocal and handed to
        // the draw-phase glow (`chartGlowDraw`).
        val chartGlow = LocalVeldarioTokens.current.chartGlow
        // `this` refers to the CacheDrawScope inside drawWithCache.
        val drawGlow: CacheDrawScope.() -> DrawResult = remember(chartGlow, surge) { { chartGlowDraw(chartGlow, surge, this) } }
        RollingValueText(
            value = value,
            direction = direction,
            color = effectiveValueColor,
            style = headlineStyle,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.drawWithCache(drawGlow),
            colorProducer = valueColorProducer,
        )
        // A unit of only spaces counts as blank and adds no row, so the column spacing stays even.
        if (unit.isNotBlank()) {
            Text(unit, color = VeldarioMuted, style = MaterialTheme.typography.bodySmall)
        }
        MiniSparkline(color = color, series = series, modifier = Modifier.fillMaxWidth().height(24.dp))
    }
}
