package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.connect.ThroughputSample
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.model.LiveStats
import kotlin.ranges.coerceAtLeast

// Content of the live speed card and of the session row group of the connection
// report screen. The helpers it uses are declared elsewhere in the file:
//   private fun Legend(ink: Color, label: String, value: String?)
//   private fun StreamingTierTag(tier: StreamingTier, modifier: Modifier = Modifier)
@Composable
private fun LiveCardBody(
    state: ConnectionReportUiState,
    latest: ThroughputSample?,
    lang: AppLanguage,
    colors: com.veldario.vpn.ui.design.HxColors,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(HxSpace.lg), verticalAlignment = Alignment.CenterVertically) {
        // Before the first throughput sample arrives, both legends get a null value instead of a
        // speed.
        Legend(colors.accent, text(ReportCopy.download), latest?.let { HxFormat.speed(it.downBytesPerSecond, lang) })
        Legend(colors.iceSoft, text(ReportCopy.upload), latest?.let { HxFormat.speed(it.upBytesPerSecond, lang) })
    }
    ThroughputChart(state.throughput, Modifier.padding(top = HxSpace.md))
    StreamingTierTag(state.streamingTier, Modifier.padding(top = HxSpace.md))
}

/** Session rows: how long the tunnel has been up (only when the start time is known)
 *  and the data used in this session (only when at least one counter is known). */
@Composable
private fun ColumnScope.SessionRows(
    started: Long?,
    live: LiveStats?,
    lang: AppLanguage,
    now: State<Long>,
    colors: HxColors,
) {
    if (started != null) {
        // The duration is clamped at zero so a clock reading earlier than the start time never
        // shows a negative duration. `now` is read inside the trailing lambda, so each tick
        // updates only that text.
        HxListRow(
            text(ReportCopy.connectedFor),
            icon = HxIcons.timer,
            trailing = {
                Text(
                    HxFormat.ltr(HxFormat.duration((now.value - started).coerceAtLeast(0L), lang)),
                    color = colors.textStrong,
                    style = Hx.type.numeric,
                )
            },
        )
    }
    val down = live?.sessionDownloadedBytes
    val up = live?.sessionUploadedBytes
    if (down != null || up != null) {
        if (started != null) {
            // The divider separates this row from the duration row, so it is drawn only when that
            // row was shown above; otherwise the group would start with a divider.
            HxDivider(startInset = HxSize.leadingTile + HxSpace.xl)
        }
        // A counter that is still unknown is shown as zero, so one known value is enough for the
        // row. For example, 5 MB down with no upload counter shows 5 MB down and 0 up.
        HxListRow(
            text(ReportCopy.used),
            text = text(
                ReportCopy.usedValue.with(
                    "down" to HxFormat.dataSize(down ?: 0L, lang),
                    "up" to HxFormat.dataSize(up ?: 0L, lang),
                ),
            ),
            icon = HxIcons.download,
        )
    }
}
