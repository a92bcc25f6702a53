package com.veldario.vpn.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.ui.theme.LocalVeldarioTokens

// Parses the run of digits and dots at the start of the value, or null if there is none.
private fun leadingMetricNumber(value: String): Float? {
    var end = 0
    // Scanning stops at the first other character, so "12.5 MB/s" yields 12.5. A malformed run
    // like "1.2.3" makes the parse return null.
    while (end < value.length && (value[end].isDigit() || value[end] == '.')) end++
    if (end == 0) return null
    return value.substring(0, end).toFloatOrNull()
}

fun speedUnitScale(unit: String): Float = when (unit.trim()) {
    "GB/s" -> 1_000_000_000f
    "MB/s" -> 1_000_000f
    "KB/s" -> 1_000f
    else -> 1f
}

/**
 * For example, "3.5" with "MB/s" gives 3,500,000. Units that are not listed keep a scale of 1.
 */
fun metricRollMagnitude(value: String, unit: String): Float? =
    leadingMetricNumber(value)?.times(speedUnitScale(unit))

fun metricTickDirection(previousMagnitude: Float, currentMagnitude: Float): Int = when {
    currentMagnitude > previousMagnitude -> 1
    currentMagnitude < previousMagnitude -> -1
    else -> 0
}

@Composable
private fun MiniSparkline(color: Color, series: List<Float>, modifier: Modifier = Modifier) {
    val tokens = LocalVeldarioTokens.current.chart

    val reveal = remember { Animatable(0f) }
    // Keyed on the boolean, so the reveal starts once when the series first reaches two points,
    // not on every update. The value check keeps it from replaying after it has finished.
    LaunchedEffect(series.size >= 2) {
        if (series.size >= 2 && reveal.value < 1f) {
            reveal.animateTo(1f, tween(durationMillis = 700, easing = FastOutSlowInEasing))
        }
    }
    val edge = remember { Animatable(1f) }
    LaunchedEffect(series) {
        if (series.size >= 2) {
            // Each new series restarts the edge animation from zero, so only the newest part
            // animates in while the reveal stays complete.
            edge.snapTo(0f)
            edge.animateTo(1f, tween(durationMillis = 500, easing = FastOutSlowInEasing))
        }
    }

    val linePath = remember { Path() }
    val fillPath = remember { Path() }

    val cachedDraw = remember(series, linePath, fillPath, tokens, color, reveal, edge) {
        miniSparklineDrawCache(
            series = series,
            linePath = linePath,
            fillPath = fillPath,
            tokens = tokens,
            color = color,
            reveal = reveal,
            edge = edge,
        )
    }

    Spacer(modifier.drawWithCache(cachedDraw))
}

/** Groups [subscriptions] by their key in [groupKeys] (falling back to the id), preserving first-seen order. */
fun buildSubscriptionGroups(
    subscriptions: List<Subscription>,
    groupKeys: Map<String, String>,
    groupNames: Map<String, String>,
): List<SubscriptionGroup> {
    if (subscriptions.isEmpty()) return emptyList()
    // A linked map keeps groups in the order their first subscription appears.
    val ordered = linkedMapOf<String, MutableList<Subscription>>()
    subscriptions.forEach { subscription ->
        val key = groupKeys[subscription.id] ?: subscription.id
        ordered.getOrPut(key) { mutableListOf() } += subscription
    }
    return ordered.map { (key, items) ->
        SubscriptionGroup(key = key, name = groupNames[key].orEmpty(), items = items.toList())
    }
}

private fun serverFlag(subscription: Subscription): String =
    CountryResolver.resolve(subscription.name, subscription.region, subscription.route?.sni, subscription.route?.host).flag

private fun serverSubtitle(subscription: Subscription): String =
    serverSubtitle(subscription, "fa")
