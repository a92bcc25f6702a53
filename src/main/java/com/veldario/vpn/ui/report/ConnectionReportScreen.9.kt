package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxSpace

/**
 * Content of the pending exit card: a title, an explanatory sentence and a
 * right-aligned check-again button.
 */
@Composable
private fun ColumnScope.PendingExitContent(
    colors: HxColors,
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
) {
    Text(
        text = text(ReportCopy.exitPending),
        color = colors.textStrong,
        style = Hx.type.title,
    )
    Text(
        text = text(ReportCopy.exitPendingSentence),
        color = colors.textMuted,
        style = Hx.type.bodySmall,
    )
    // The row must fill the width for Arrangement.End to push the button to the right edge; a
    // content-wide row would leave it at the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.sm),
        horizontalArrangement = Arrangement.End,
    ) {
        CheckAgainButton(checking = state.checking, onClick = actions.onCheckAgain)
    }
}

/**
 * Shows the peak download speed of the throughput samples, only when there is a peak above zero.
 */
@Composable
private fun RowScope.LiveSpeedPeak(
    state: ConnectionReportUiState,
    lang: AppLanguage,
    colors: HxColors,
) {
    // maxOfOrNull gives null when there are no throughput samples, so an empty list draws nothing
    // instead of throwing.
    val peakDown = state.throughput.maxOfOrNull { it.downBytesPerSecond }
    // A peak of zero or below is also hidden, so idle samples never show a zero speed.
    if (peakDown != null && peakDown > 0L) {
        Text(
            text = text(ReportCopy.peak.with("speed" to HxFormat.speed(peakDown, lang))),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
    }
}
