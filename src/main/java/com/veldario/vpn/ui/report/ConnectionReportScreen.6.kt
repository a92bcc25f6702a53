/*
 * Builds the connection report screen: a titled scaffold with a back action holding a summary
 * card, hero ring, live numbers, an optional speed trail, session stats and detail rows.
 * `visible`, `motion` and `lift` are created once and shared by every `EntranceBlock`, which
 * stages its block by index. A one-second ticker made at screen level is handed to `SummaryCard`,
 * which turns it into elapsed connection time next to status text chosen from the connection
 * status.
 */
package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.connect.rememberTicker
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxType
import com.veldario.vpn.ui.model.LiveStats

@Composable
private fun ConnectionReportScreen(
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
    modifier: Modifier = Modifier,
) {
    val motion = Hx.motion
    // One entrance state drives all wrapped blocks, so they animate as one staggered sequence, not
    // independently.
    val visible = rememberEntrance(motion)
    val lift = HxSpace.lg

    // Ticks once a second so the elapsed time stays current.
    val clock = rememberTicker(1_000L)

    HxScreen(
        text(AppCopy.connectionReport),
        "screen_report",
        modifier,
        actions.onBack,
        text(AppCopy.back),
    ) {
        EntranceBlock(visible, motion, lift) {
            // Passes the ticker `State` itself, so its per-second value is read inside
            // `SummaryCard` rather than in this screen's body.
            SummaryCard(state = state, now = clock, modifier = Modifier)
        }

        // The hero ring and live numbers sit outside `EntranceBlock`, so they get no entrance
        // staging here.
        ReportHeroRing(status = state.status, live = state.live)

        LiveNumbers(live = state.live)

        // An empty trail drops the block, but later blocks keep indices 3 and 4, so their stagger
        // does not shift.
        if (state.speedTrail.isNotEmpty()) {
            EntranceBlock(visible, motion, lift, index = 2) {
                SpeedTrail(trail = state.speedTrail)
            }
        }

        EntranceBlock(visible, motion, lift, index = 3) {
            SessionStats(session = state.session)
        }

        EntranceBlock(visible, motion, lift, index = 4) {
            DetailRows(state = state)
        }
    }
}

@Composable
private fun SummaryCard(
    state: ConnectionReportUiState,
    now: State<Long>,
    modifier: Modifier,
) {
    val language = currentLanguage
    val colors = Hx.colors
    // Title and optional detail text both come from the status-specific copy, resolved below in
    // the current language.
    val copy = ConnectionCopy.of(state.status)
    // When `connectedAtElapsedMillis` is null the duration line is omitted; otherwise a clock of
    // 65_000 and a start of 5_000 give 60_000 ms.
    val live = state.live

    HxCard(
        modifier = modifier.fillMaxWidth(),
        level = HxLevel.High,
        testTag = "report_summary",
    ) {
        Text(
            text = copy.title.resolve(language),
            style = HxType.title,
            color = colors.textStrong,
        )
        // A status with no detail text shows only the title.
        copy.detail?.let { detail ->
            Text(
                text = detail.resolve(language),
                style = HxType.callout,
                color = colors.textSoft,
            )
        }

        // How long the connection has been up, measured against the ticking clock.
        live.connectedAtElapsedMillis?.let { since ->
            Text(
                text = HxFormat.duration(now.value - since, language),
                style = HxType.numeric,
                color = colors.accent,
                modifier = Modifier.testTag("report_duration"),
            )
        }
    }
}
