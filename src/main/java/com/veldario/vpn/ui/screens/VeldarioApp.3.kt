package com.veldario.vpn.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.NetworkPing
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.unit.dp
import com.veldario.vpn.core.network.LiveConnectionMeasurement

@Composable
internal fun PerformanceStrip(
    metrics: ConnectionMetrics,
    liveMeasurement: LiveConnectionMeasurement?,
    languageTag: String? = "en",
    sessionKey: Any? = null,
) {
    // Rolling sample window of [ping, download, upload], reset whenever the session key changes.
    val history = remember(sessionKey) { mutableStateListOf<LongArray>() }
    // This runs once for each new key that is not equal to the previous one. A null measurement
    // leaves the history unchanged.
    LaunchedEffect(liveMeasurement) {
        val measurement = liveMeasurement ?: return@LaunchedEffect
        history.add(
            longArrayOf(
                measurement.pingMillis ?: -1L,
                measurement.downloadBytesPerSecond ?: -1L,
                measurement.uploadBytesPerSecond ?: -1L,
            )
        )
        // The window keeps at most the 24 newest samples and drops the oldest first.
        while (history.size > 24) history.removeAt(0)
    }
    // The ping latency bucket animates the ink color of the ping metric.
    val latencyTier = latencyBucket(
        liveMeasurement?.pingMillis,
        liveConnectionFailed = liveMeasurement != null && liveMeasurement.pingMillis == null,
    )
    val pingInk = animateColorAsState(
        bucketColor(latencyTier),
        animationSpec = tween(450, easing = FastOutSlowInEasing),
        label = "pingInk",
    )
    // The lambda reads the animated value only when the producer is invoked, not during this
    // composition.
    val pingInkProducer = remember(pingInk) { ColorProducer { pingInk.value } }
    // A download that more than doubles between two samples triggers a single pulse.
    var surgePulse by remember { mutableIntStateOf(0) }
    // This one-slot array keeps the last download across recompositions. Writing to it does not
    // trigger a recomposition, unlike a state value.
    val previousDownload = remember { longArrayOf(-1L) }
    LaunchedEffect(liveMeasurement) {
        val download = liveMeasurement?.downloadBytesPerSecond ?: return@LaunchedEffect
        // The previous value is read before being overwritten, so each comparison is between two
        // consecutive non-null downloads.
        val previous = previousDownload[0]
        previousDownload[0] = download
        // The previous > 0 check stops a pulse on the first sample (-1) or after a zero reading.
        // 100 then 250 pulses; 100 then 200 does not.
        if (previous > 0L && download > previous * 2L) surgePulse += 1
    }
    PremiumSurface(contentPadding = PaddingValues(0.dp)) {
        val text = rememberVeldarioText(languageTag)
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .drawBehind {
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(
                                    metrics.leagueAccent.copy(alpha = 0.72f),
                                    androidx.compose.ui.graphics.Color.Transparent,
                                )
                            )
                        )
                    },
            )
            Column(modifier = Modifier.padding(20.dp)) {
                Text(text.performanceTitle, style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(14.dp))
                androidx.compose.foundation.layout.BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Widths below 340dp switch the metrics to their compact layout.
                    val compact = maxWidth < 340.dp
                    val pingContent = @Composable {
                        PremiumMetric(
                            icon = Icons.Rounded.NetworkPing,
                            label = text.pingLabel,
                            value = metrics.pingMillis?.toString() ?: "—",
                            unit = text.millisecondsUnit,
                            accent = pingInkProducer,
                            history = sparklineSeries(history, 0)
                                .takeIf { metrics.hasRealPing },
                            modifier = Modifier.fillMaxWidth(),
                            compact = compact,
                            numeric = true,
                            expressive = true,
                        )
                    }
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        pingContent()
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            PremiumMetric(
                                icon = Icons.Rounded.Download,
                                label = text.downloadLabel,
                                value = formatSpeedValue(metrics.downloadBytesPerSecond),
                                unit = text.speedUnit,
                                accent = MaterialTheme.colorScheme.primary,
                                history = sparklineSeries(history, 1),
                                pulse = surgePulse,
                                modifier = Modifier.weight(1f),
                                compact = compact,
                                numeric = false,
                            )
                            PremiumMetric(
                                icon = Icons.Rounded.Upload,
                                label = text.uploadLabel,
                                value = formatSpeedValue(metrics.uploadBytesPerSecond),
                                unit = text.speedUnit,
                                accent = MaterialTheme.colorScheme.secondary,
                                history = sparklineSeries(history, 2),
                                modifier = Modifier.weight(1f),
                                compact = compact,
                                numeric = false,
                            )
                        }
                    }
                }
                // The explanatory caption appears only when no upload rate is known.
                if (metrics.uploadBytesPerSecond == null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text.uploadUnavailableCaption,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Min-max normalized history series for one metric column, absent samples dropped. */
private fun sparklineSeries(history: List<LongArray>, metric: Int): List<Float> {
    // The -1 sentinel written for a missing reading is dropped here, and getOrNull skips rows too
    // short to have this column.
    val samples = history.mapNotNull { it.getOrNull(metric) }.filter { it >= 0L }
    // A line needs at least two points, so fewer valid samples yield an empty series.
    if (samples.size < 2) return emptyList()
    val min = samples.min()
    // A flat series would give a zero range; flooring it at 1 maps every sample to 0f instead of
    // dividing by zero. For samples 10, 20 and 40, min is 10 and range is 30, so the output is 0,
    // 0.33 and 1.
    val range = (samples.max() - min).coerceAtLeast(1L)
    return samples.map { ((it - min).toFloat() / range).coerceIn(0f, 1f) }
}
