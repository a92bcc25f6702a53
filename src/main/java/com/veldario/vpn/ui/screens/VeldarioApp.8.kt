package com.veldario.vpn.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin

@Composable
private fun PerformanceStripContent(
    metrics: ConnectionMetrics,
    history: List<LongArray>,
    pingColor: ColorProducer,
    currentLanguageTag: String,
    surgePulse: Int,
) {
    // Each metric has weight 1f, so the three share the row width equally.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // History column 0 feeds ping, 1 feeds download and 2 feeds upload. Only ping gets the
        // colour producer.
        PerformanceMetric(
            label = "PING",
            value = metrics.pingValue,
            unit = metrics.pingUnit,
            color = VeldarioGradStart,
            series = sparklineSeries(history, 0),
            modifier = Modifier.weight(1f),
            valueColorProducer = pingColor,
        )
        PerformanceMetric(
            label = languageAwareText(currentLanguageTag, "دانلود", "DOWNLOAD"),
            value = metrics.downloadValue,
            unit = metrics.downloadUnit,
            color = VeldarioAccent,
            series = sparklineSeries(history, 1),
            modifier = Modifier.weight(1f),
            surgePulse = surgePulse,
        )
        PerformanceMetric(
            label = languageAwareText(currentLanguageTag, "آپلود", "UPLOAD"),
            value = metrics.uploadValue,
            unit = metrics.uploadUnit,
            color = VeldarioGradEnd,
            series = sparklineSeries(history, 2),
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun PerformanceMetric(
    label: String,
    value: String,
    unit: String,
    color: Color,
    series: List<Float>,
    modifier: Modifier = Modifier,
    valueColor: Color? = null,
    valueColorProducer: ColorProducer? = null,
    surgePulse: Int = 0,
) {
    // In light theme the glow is forced fully opaque, while in dark theme the colour's own alpha
    // is kept.
    val chartGlow = if (isSystemInDarkTheme()) color else color.copy(alpha = 1f)
    val surge = remember { Animatable(0f) }
    // Keyed on surgePulse, so each new pulse value restarts the surge from zero, even
    // mid-animation; a pulse of 0 or less leaves it idle.
    androidx.compose.runtime.LaunchedEffect(surgePulse) {
        if (surgePulse > 0) {
            surge.snapTo(0f)
            surge.animateTo(1f, tween(760, easing = LinearEasing))
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = modifier
    ) {
        Text(
            text = label,
            color = Color(0xFFC8D8EA),
            fontSize = 11.sp,
            maxLines = 1,
            fontWeight = FontWeight.Bold,
        )
        // The value never wraps and may draw past its bounds, while the unit ellipsizes instead.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier
                .fillMaxWidth()
                .drawWithCache {
                    // The brush is cached by drawWithCache and rebuilt only when the size changes
                    // or state read in this block changes.
                    val underline = Brush.horizontalGradient(
                        listOf(
                            chartGlow.copy(alpha = 0f),
                            chartGlow,
                            chartGlow.copy(alpha = 0f),
                        )
                    )
                    onDrawBehind {
                        // Reading surge.value here, inside the draw block, means each animation
                        // frame only redraws and does not recompose.
                        val progress = surge.value
                        // Strict bounds mean nothing is drawn at rest (0) or once finished (1).
                        // sin(progress * PI) peaks at full alpha when progress is 0.5, which is
                        // 380 ms into the 760 ms tween.
                        if (progress > 0f && progress < 1f) {
                            val underlineHeight = 2.dp.toPx()
                            // Underline fades in and back out over the course of the surge
                            drawRect(
                                brush = underline,
                                topLeft = Offset(0f, size.height - underlineHeight),
                                size = Size(size.width, underlineHeight),
                                alpha = sin(progress * PI).toFloat(),
                            )
                        }
                    }
                }
        ) {
            // A ColorProducer takes precedence over valueColor and is read when the text is drawn,
            // so the value's colour can change without rebuilding the text.
            if (valueColorProducer != null) {
                BasicText(
                    text = value,
                    style = LocalTextStyle.current.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    overflow = TextOverflow.Visible,
                    softWrap = false,
                    maxLines = 1,
                    color = valueColorProducer,
                )
            } else {
                Text(
                    text = value,
                    color = valueColor ?: Color(0xFFF8FBFF),
                    fontSize = 16.sp,
                    maxLines = 1,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Visible,
                    softWrap = false,
                )
            }
            Text(
                text = unit,
                color = Color(0xFF8FA4BB),
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        MiniSparkline(
            series = series,
            color = color,
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp)
        )
    }
}

@Composable
private fun MiniSparkline(series: List<Float>, color: Color, modifier: Modifier = Modifier) {
    Spacer(
        modifier = modifier.drawWithCache {
            onDrawBehind {
                // Faint baseline guide near the bottom of the chart
                val guideLineY = size.height * 0.85f
                val guideColor = color.copy(alpha = 0.3f)
                drawLine(
                    color = guideColor,
                    start = Offset(0f, guideLineY),
                    end = Offset(size.width, guideLineY),
                    strokeWidth = 3.0f
                )
            }
        }
    )
}
