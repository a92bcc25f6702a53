package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.HxSpace

/**
 * Body of the report screen. Each section gets the next entrance index, so the sections
 * appear one after another.
 */
@Composable
private fun ColumnScope.ReportDetailsContent(
    state: ReportDetailsUiState,
    now: State<Long>,
    entrance: State<Float>,
    rise: Dp,
    actions: ReportDetailsActions,
    technicalInitiallyExpanded: Boolean,
) {
    // Indices stay consecutive whichever sections render. For example, a live state with location
    // but no plan gives 0 to 3 for the live sections, then 4 for checks and 5 for technical.
    var section = 0
    if (state.isLive) {
        SessionCard(state, now, Modifier.entrance(entrance, section++, rise))
        // Optional sections take an index only when shown, so the sequence has no gaps.
        state.location?.let {
            RouteSection(it, Modifier.entrance(entrance, section++, rise))
        }
        ExitSection(state, now, Modifier.entrance(entrance, section++, rise))
        PerformanceSection(state.live, Modifier.entrance(entrance, section++, rise))
    } else {
        NotConnectedCard(state, actions, Modifier.entrance(entrance, section++, rise))
    }
    state.plan?.let {
        PlanSection(it, Modifier.entrance(entrance, section++, rise))
    }
    RouteChecksSection(state.checks, now, Modifier.entrance(entrance, section++, rise))
    // Technical is always last, so its index is read without incrementing.
    TechnicalCard(state.technical, technicalInitiallyExpanded, Modifier.padding(top = HxSpace.sm).entrance(entrance, section, rise))
}

/** Replaces the session timer's semantics with a spoken description of the shown time. */
private fun SemanticsPropertyReceiver.timerSemantics(shown: String, lang: AppLanguage) {
    contentDescription = ReportDetailsCopy.timerDescription.with("time" to shown).resolve(lang)
}
