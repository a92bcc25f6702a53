package com.veldario.vpn.ui.report

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.LocalAppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTheme
import com.veldario.vpn.ui.model.LiveStats

@Composable
private fun PerformanceSection(live: LiveStats?, modifier: Modifier = Modifier) {
    val colors = HxTheme.colors
    val lang = LocalAppLanguage.current
    // Without live stats, every row passes null for both the shown text and the number.
    val ping = live?.pingMs
    // The grade is taken even with no reading, because the icon tint always needs one. The same
    // grade feeds the latency text, so colour and label agree.
    val grade = LatencyGrade.of(ping)

    HxRowGroup(modifier = modifier) {
        // Merging descendants makes the title, sentence and value one accessibility node. The
        // empty block adds no semantics of its own.
        HxListRow(
            text(ReportDetailsCopy.ping),
            Modifier.semantics(mergeDescendants = true) { },
            text(ReportDetailsCopy.pingSentence),
            leading = { HxIconWell(HxIcons.ping, tint = grade.color(colors)) },
            trailing = { LiveValue(ping?.let { HxFormat.latency(it, grade, lang) }, ping?.toDouble()) },
            tag = "details_ping",
        )
        // Indent the divider past the leading icon tile.
        HxDivider(inset = HxSize.leadingTile + HxSpace.xl)
        SpeedRow(
            HxIcons.down,
            text(ReportDetailsCopy.downloadSpeed),
            live?.downloadBytesPerSecond,
            colors.accent,
            "details_download_speed",
        )
        HxDivider(inset = HxSize.leadingTile + HxSpace.xl)
        SpeedRow(
            HxIcons.up,
            text(ReportDetailsCopy.uploadSpeed),
            live?.uploadBytesPerSecond,
            colors.iceSoft,
            "details_upload_speed",
        )
    }
}

@Composable
private fun SpeedRow(icon: ImageVector, title: String, bytesPerSecond: Long?, ink: Color, tag: String) {
    val lang = LocalAppLanguage.current
    // The text and the number come from the same byte rate, so they are null together.
    HxListRow(
        title,
        Modifier.semantics(mergeDescendants = true) { },
        leading = { HxIconWell(icon, tint = ink) },
        trailing = {
            LiveValue(
                bytesPerSecond?.let { HxFormat.speed(it, lang) },
                bytesPerSecond?.toDouble(),
            )
        },
        tag = tag,
    )
}
