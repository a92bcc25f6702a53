package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.connect.rememberTicker

@Composable
fun ReportDetailsScreen(
    state: ReportDetailsUiState,
    actions: ReportDetailsActions,
    modifier: Modifier = Modifier,
    technicalInitiallyExpanded: Boolean = false,
) {
    val entrance = rememberEntrance(Hx.motion)
    val rise = HxSpace.lg
    // One ticker per screen, ticking each second; the State itself is passed down unread, so only
    // the composables that read it recompose on each tick.
    val now = rememberTicker(periodMs = 1_000L)
    // Screen and card tags are fixed strings matched by tag lookups; renaming one breaks them.
    HxScreen(
        title = text(ReportDetailsCopy.title),
        screenTag = "screen_report_details",
        modifier = modifier,
        onBack = actions.onBack,
        backDescription = text(AppCopy.back),
    ) {
        ReportDetailsScreenContent(
            state = state,
            now = now,
            entrance = entrance,
            rise = rise,
            actions = actions,
            technicalInitiallyExpanded = technicalInitiallyExpanded,
        )
    }
}

@Composable
private fun SessionCard(
    state: ReportDetailsUiState,
    now: State<Long>,
    modifier: Modifier,
) {
    val lang = currentLanguage
    val colors = Hx.colors
    val copy = ConnectionCopy.of(state.status)
    val live = state.live
    Column(modifier = modifier) {
        HxSectionHeader(title = text(ReportDetailsCopy.session))
        // Raised to HxLevel.High; the not-connected card keeps the default level.
        HxCard(
            modifier = Modifier.fillMaxWidth(),
            level = HxLevel.High,
            testTag = "details_session",
        ) {
        }
    }
}

/**
 * Shares SessionCard's section header, so the section keeps its heading whether or not a session
 * is live.
 */
@Composable
private fun NotConnectedCard(
    state: ReportDetailsUiState,
    actions: ReportDetailsActions,
    modifier: Modifier,
) {
    val colors = Hx.colors
    val copy = ConnectionCopy.of(state.status)
    val busy = state.status.state.isBusy
    Column(modifier = modifier) {
        HxSectionHeader(title = text(ReportDetailsCopy.session))
        HxCard(
            modifier = Modifier.fillMaxWidth(),
            testTag = "details_not_connected",
        ) {
        }
    }
}
