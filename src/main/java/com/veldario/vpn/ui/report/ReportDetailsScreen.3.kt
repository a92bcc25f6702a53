/*
 * Builds the performance block of a report details screen: a section header over one row group
 * holding ping, latency grade, download speed and upload speed. PerformanceSection reads the
 * optional LiveStats, derives the grade from the ping, and hands each speed to SpeedRow. SpeedRow
 * turns bytes per second into a KiB/s string with one decimal. When live is null every reading is
 * null, so the rolling texts get an empty string and a null value instead of a number.
 */
package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.getCurrentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCardBody
import com.veldario.vpn.ui.design.HxCardTitle
import com.veldario.vpn.ui.design.HxIcon
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxToneCard
import com.veldario.vpn.ui.design.HxRollingText
import com.veldario.vpn.ui.design.HxValueText
import com.veldario.vpn.ui.model.LiveStats

@Composable
private fun PerformanceSection(live: LiveStats?, modifier: Modifier) {
    val lang = getCurrentLanguage()
    val c = Hx.colors
    // Null here means either live or its pingMillis is null; the same null goes both to
    // LatencyGrade.of and to the ping row, whose text then falls back to an empty string.
    val ping = live?.pingMillis
    // Computed once and reused for both the label and the tone, so the grade text and its color
    // always come from the same grade.
    val latency = LatencyGrade.of(ping)

    Column(modifier) {
        HxSectionHeader(text(ReportDetailsCopy.performance))
        HxRowGroup(
            composition = "details_performance",
        ) {
            // Ping
            HxListRow(
                title = text(StatsScreenCopy.ping),
                leadingVisual = { HxIcon(HxIcons.ping, contentDescription = null, size = 16.dp, tint = c.accent) },
                trailingVisual = {
                    HxRollingText(
                        text = ping?.let { "$it " + text(StatsScreenCopy.msUnit) }.orEmpty(),
                        value = ping?.toDouble(),
                        style = Hx.type.numeric,
                        color = c.textStrong,
                    )
                },
            )
            // Latency grade
            HxListRow(
                title = text(StatsScreenCopy.quality),
                trailingVisual = { HxValueText(latencyGradeLabel(lang, latency), tone = latency.hxTone()) },
            )
            // Download / upload
            SpeedRow(
                icon = HxIcons.download, title = text(StatsScreenCopy.download),
                bytesPerSecond = live?.downloadBytesPerSecond, ink = c.accent, tag = "details_speed_down",
            )
            // Upload uses the cyan color while download uses the accent, so the two speed rows
            // differ by icon and by color.
            SpeedRow(
                icon = HxIcons.up, title = text(StatsScreenCopy.upload),
                bytesPerSecond = live?.uploadBytesPerSecond, ink = c.cyan, tag = "details_speed_up",
            )
        }
    }
}

/** One speed reading: icon, title and a rolling value. */
@Composable
private fun SpeedRow(
    icon: ImageVector,
    title: String,
    bytesPerSecond: Long?,
    ink: Color,
    tag: String,
) {
    val lang = getCurrentLanguage()
    // For 1536 bytes per second the value is 1536 / 1024.0 = 1.5, shown as "1.5" followed by the
    // speed unit; "%.1f".format uses the default locale, so the decimal separator can be a comma.
    HxListRow(
        // The row is read as a single node by accessibility services.
        modifier = Modifier.semantics(mergeDescendants = true) {},
        title = title,
        leadingVisual = { HxIcon(icon, contentDescription = null, size = 16.dp, tint = ink) },
        trailingVisual = {
            val numeric = bytesPerSecond?.let { it / 1024.0 } // KiB/s
            HxRollingText(
                text = numeric?.let { "${"%.1f".format(it)} ${text(StatsScreenCopy.speedUnit)}" }.orEmpty(),
                value = numeric,
                style = Hx.type.numeric,
                color = Hx.colors.textStrong,
            )
        },
        composition = tag,
    )
}
