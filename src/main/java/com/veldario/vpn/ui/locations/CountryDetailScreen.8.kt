package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.RouteLane

// Link status dot with the route's health line, plus an optional caption naming the route's source.
@Composable
private fun RouteRowLinkLine(route: RouteItem, tone: HxTone, lang: AppLanguage, colors: HxColors) {
    Column(verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot pulses only while the link is Connecting; every other state shows a steady
            // dot.
            HxStatusDot(tone = tone, pulsing = route.link == LocationLink.Connecting)
            // Only an active link colours the health line in the tone's colour; otherwise it is
            // muted. Up to two lines are shown, then it is ellipsized.
            Text(
                routeHealthLine(route, lang),
                style = Hx.type.bodySmall,
                color = if (route.link.active) colors.tone(tone) else colors.textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The caption appears only when the route has a source, so routes without one take no
        // extra row.
        route.source?.let {
            Text(
                text(LocationsCopy.routeSource.with("name" to it)),
                style = Hx.type.caption,
                color = colors.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Tag showing the route's lane; VIP lanes get the highlighted style.
@Composable
private fun RouteRowLaneTag(route: RouteItem) {
    HxTag(text(route.lane.chip), vip = route.lane == RouteLane.Vip)
}

/**
 * Marks the node as a heading in semantics.
 */
private fun Modifier.lanesCardHeading(): Modifier = this.semantics { heading() }
