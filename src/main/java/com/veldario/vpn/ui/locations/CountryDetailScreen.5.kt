package com.veldario.vpn.ui.locations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.model.RouteLane

/**
 * Unreachable routes render disabled, and only the best route gets the gold star. The test tag is
 * keyed by subscriptionId rather than index, so it follows the route when rows reorder.
 */
@Composable
private fun RouteRow(
    index: Int,
    route: RouteItem,
    best: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    onShare: () -> Unit,
) {
    val colors = Hx.colors
    val lang = currentLanguage
    val (icon, ink, wash) = laneLook(route.lane)
    // An active link paints in its own tone; otherwise tint by the latency grade.
    val tone = if (route.link.tone != null && route.link.active) route.link.tone
        else route.grade.tone
    // A method title may wrap to three lines, while the numbered fallback stays on one. The index
    // is zero-based, so index 0 reads as route 1.
    val methodTitle = route.method?.let { RouteMethod.title(it, lang) }
    // Routes without a method get a numbered title.
    ChoiceRow(
        title = methodTitle ?: text(LocationsCopy.routeNumber.with("n" to index + 1)),
        selected = selected,
        onSelect = onSelect,
        testTag = CountryDetailTags.route(route.subscriptionId),
        subtitle = { routeSubtitle(route, tone, lang, colors) },
        leading = { LaneWell(icon = icon, ink = ink, wash = wash) },
        trailing = { routeGradeBadge(route) },
        badge = if (best) {
            { Icon(HxIcons.star, contentDescription = null, tint = Hx.colors.gold) }
        } else null,
        enabled = route.grade != LatencyGrade.Unreachable,
        onShare = onShare,
        shareDescription = text(ConfigShareCopy.title),
        maxTitleLines = if (route.method != null) 3 else 1,
    )
}

/**
 * Verified links show only the short verified label. Every other link state gets the full health
 * line, which is marked unavailable only when the grade is Unreachable.
 */
private fun routeHealthLine(route: RouteItem, lang: AppLanguage): String =
    when (route.link) {
        LocationLink.Verified -> LocationsCopy.linkShortVerified.resolve(lang)
        else -> healthLine(route.grade, route.pingMillis, route.link,
            availability = route.grade != LatencyGrade.Unreachable, lang)
    }

@Composable
private fun laneLook(lane: RouteLane): Triple<ImageVector, Color, Color> {
    val colors = Hx.colors
    return when (lane) {
        RouteLane.Direct -> Triple(HxIcons.routeDirect, colors.accentText, colors.accentSoft)
        RouteLane.Vip -> Triple(HxIcons.routeVip, colors.gold, colors.goldSoft)
        RouteLane.Cloud -> Triple(HxIcons.routeCloud, colors.iceSoft, colors.accentSoft)
        RouteLane.Backup -> Triple(HxIcons.bolt, colors.textMuted, colors.surface3)
        RouteLane.Other -> Triple(HxIcons.locations, colors.textMuted, colors.surface3)
    }
}

/** Small lane badge: the lane icon on a tinted chip. */
@Composable
private fun LaneWell(icon: ImageVector, ink: Color, wash: Color) {
    Box(
        modifier = Modifier
            .size(HxSize.leadingTile)
            .background(wash, HxShapes.chip),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(HxSize.iconMedium), tint = ink)
    }
}
