package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStateBlock
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone

/** Idle state shown when there is no live session. */
@Composable
private fun NotConnected(
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
    modifier: Modifier,
) {
    val copy = ConnectionCopy.of(state.status)
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        HxStatusPill(
            label = copy.statusWord.text(),
            tone = state.status.tone,
            pulse = true,
        )
        HxStateBlock(
            title = ReportCopy.notConnectedTitle.text(),
            description = ReportCopy.notConnected.text(),
            icon = HxIcons.gate,
            tone = HxTone.Idle,
            primaryAction = HxStateAction(
                label = ReportCopy.goToConnect.text(),
                onClick = actions.onOpenConnect,
                testTag = "report_go_to_connect",
                icon = HxIcons.connect,
            ),
            testTag = "report_not_connected",
        )
    }
}

/** Section header plus a full-width card with the live throughput of the session. */
@Composable
private fun LiveSpeedSection(state: ConnectionReportUiState, modifier: Modifier) {
    // Language and colors are read once here and handed to both helpers, so the header and the
    // card use the same values.
    val lang = currentLanguage
    val colors = Hx.colors
    // Null when no throughput sample has arrived yet, so liveSpeedCard has to draw an empty
    // series.
    val latest = state.throughput.lastOrNull()
    Column(modifier) {
        HxSectionHeader(ReportCopy.liveSpeed.text()) {
            // this is the header slot's receiver scope, passed on so the helper can lay out into
            // it.
            liveSpeedHeader(state, lang, colors, this)
        }
        HxCard(Modifier.fillMaxWidth()) {
            liveSpeedCard(state, colors, latest, lang, this)
        }
    }
}

/** Compact streaming tier tag; hidden while the tier has no label. */
@Composable
private fun StreamingTierTag(tier: StreamingTier, modifier: Modifier = Modifier) {
    val label = tier.label ?: return // no label — tag hidden
    HxTag(
        text = label.text(),
        modifier = modifier.testTag("report_streaming"),
        icon = HxIcons.play,
        tone = if (tier == StreamingTier.Low) HxTone.Caution else HxTone.Verified,
    )
}
