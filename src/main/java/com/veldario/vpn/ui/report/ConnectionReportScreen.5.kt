package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.model.LocationSummary

@Composable
private fun RouteSection(location: LocationSummary, modifier: Modifier) {
    // Colors are read once in this composable scope and handed to routeCardContent as a plain
    // value.
    val colors = Hx.colors
    Column(modifier = modifier) {
        HxSectionHeader(title = text(ReportCopy.route))
        HxCard(
            modifier = Modifier.fillMaxWidth(),
            testTag = "report_route",
        ) {
            routeCardContent(location, colors, this)
        }
    }
}

/**
 * The now State is passed along unread, so ticks of its value are not read in this section's
 * scope.
 */
@Composable
private fun EventsSection(
    state: ConnectionReportUiState,
    now: State<Long>,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        HxSectionHeader(title = text(ReportCopy.events))
        // With no events, a card with its own test tag replaces the row group.
        if (state.events.isEmpty()) {
            HxCard(
                modifier = Modifier.fillMaxWidth(),
                testTag = "report_events_empty",
            ) {
                emptyEventsLambda()
            }
        } else {
            HxRowGroup(testTag = "report_events") {
                eventsRowContent(state, now, this)
            }
        }
    }
}

@Composable
private fun FooterSection(actions: ConnectionReportActions, modifier: Modifier) {
    // The small top gap is added after any modifiers the caller supplies.
    HxRowGroup(
        modifier = modifier.padding(top = HxSpace.sm),
    ) {
        footerContent(actions, this)
    }
}
