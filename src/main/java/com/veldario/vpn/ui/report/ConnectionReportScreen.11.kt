package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.model.RouteLane

@Composable
private fun RouteSection(location: LocationSummary, modifier: Modifier = Modifier) {
    val c = Hx.colors
    HxCard(
        title = text(ReportCopy.route),
        modifier = modifier,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            HxFlag(countryCode = location.countryCode, size = HxSize.leadingTile)
            // Weight gives this column whatever width the flag and tag leave, so long names take
            // the squeeze and the tag stays at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text(location.countryName), color = c.textStrong, style = Hx.type.title)
                Text(
                    text(location.lane.label),
                    color = c.textMuted,
                    style = Hx.type.bodySmall,
                )
                // The server label is optional and only shown when present.
                if (location.serverLabel.isNotBlank()) {
                    Text(
                        HxFormat.ltr(location.serverLabel),
                        color = c.textFaint,
                        style = Hx.type.caption,
                        maxLines = 1,
                    )
                }
            }
            // The text shows whether the route was picked automatically; only the Vip lane gets an
            // icon and the accent.
            HxTag(
                text = text(
                    if (location.automatic) ReportCopy.routeAutomatic else ReportCopy.routeManual
                ),
                icon = if (location.lane == RouteLane.Vip) HxIcons.routeVip else null,
                accent = location.lane == RouteLane.Vip,
            )
        }
    }
}

/**
 * Lists the report's events, each rendered against the current time from now.
 */
@Composable
private fun EventsSection(
    state: ConnectionReportUiState,
    now: State<Long>,
    modifier: Modifier = Modifier,
) {
    HxRowGroup(
        title = text(ReportCopy.stats),
        modifier = modifier,
    ) {
        // Dividers go only between rows, never before the first; an empty list draws neither rows
        // nor dividers.
        state.events.forEachIndexed { index, event ->
            if (index > 0) {
                HxDivider(startPadding = HxSpace.xxxl)
            }
            // The clock is passed as State and read here, so each tick recomposes this group
            // instead of the caller.
            EventRow(event, now.value)
        }
    }
}

/**
 * Help and details rows, each firing its action when tapped.
 */
@Composable
private fun FooterSection(
    actions: ConnectionReportActions,
    modifier: Modifier = Modifier,
) {
    HxRowGroup(
        modifier = modifier,
    ) {
        HxListRow(
            title = text(ReportCopy.help),
            subtitle = text(ReportCopy.helpSentence),
            leadingIcon = HxIcons.help,
            showChevron = true,
            onClick = actions.onOpenHelp,
            testTag = "report_help",
        )
        HxDivider(startPadding = HxSize.leadingTile + HxSpace.xl)
        HxListRow(
            title = text(ReportCopy.details),
            subtitle = text(ReportCopy.detailsSentence),
            leadingIcon = HxIcons.tune,
            showChevron = true,
            onClick = actions.onOpenDetails,
            testTag = "report_details",
        )
    }
}
