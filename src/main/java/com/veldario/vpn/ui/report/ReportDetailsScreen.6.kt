package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.veldario.vpn.ui.connection.ConnectionCopyEntry
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.model.LiveStats

/**
 * Lays out into the caller's Column. Reading nowMillis.value inside means this card recomposes
 * whenever that clock State changes.
 */
@Composable
private fun ColumnScope.SessionCard(
    copy: ConnectionCopyEntry,
    state: ReportDetailsUiState,
    colors: HxColors,
    nowMillis: State<Long>,
    lang: AppLanguage,
    live: LiveStats?,
) {
    // Status row: pill + live elapsed timer.
    Row(verticalAlignment = Alignment.CenterVertically) {
        HxStatusPill(text = copy.statusWord.text(), tone = state.status.tone, pulse = true)
        // The weighted spacer pushes the timer to the trailing edge.
        Spacer(Modifier.weight(1f))
        // Before a connection time is known, no timer is shown and the row holds only the pill.
        state.connectedAtMillis?.let { connectedAt ->
            Column(horizontalAlignment = Alignment.End) {
                Text(ReportDetailsCopy.connectedFor.text(), style = Hx.type.caption, color = colors.textMuted)
                // Negative spans, such as a clock reading earlier than connectedAt, show as zero:
                // now 1000 and connectedAt 1500 gives 0.
                val shown = HxFormat.duration((nowMillis.value - connectedAt).coerceAtLeast(0L), lang)
                // "tnum" selects tabular figures, so the digits keep a fixed width as the timer
                // ticks.
                Text(
                    HxFormat.ltr(shown),
                    style = Hx.type.titleLarge.copy(fontFeatureSettings = "tnum"),
                    color = colors.textStrong,
                    modifier = Modifier
                        .testTag("details_timer")
                        // Screen readers get a spoken description instead of the raw timer text.
                        .clearAndSetSemantics { timerSemantics(shown, lang) },
                )
            }
        }
    }
    HxDivider(Modifier.padding(vertical = HxSpace.md))

    // Traffic (down / up) for this session.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Without live stats, both the shown value and the accessibility number are null.
        DetailsMetric(
            icon = HxIcons.down, iconColor = colors.accent,
            label = ReportDetailsCopy.downloaded.text(),
            value = live?.sessionDownloadedBytes?.let { HxFormat.dataSize(it, lang) },
            numericForA11y = live?.sessionDownloadedBytes?.toDouble(),
            testTagV = "details_session_down",
        )
        DetailsMetric(
            icon = HxIcons.up, iconColor = colors.iceSoft,
            label = ReportDetailsCopy.uploaded.text(),
            value = live?.sessionUploadedBytes?.let { HxFormat.dataSize(it, lang) },
            numericForA11y = live?.sessionUploadedBytes?.toDouble(),
            testTagV = "details_session_up",
        )
    }
}
