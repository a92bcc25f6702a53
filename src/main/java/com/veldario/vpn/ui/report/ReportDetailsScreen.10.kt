package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone

// Content of the card shown while the exit node is being checked.
@Composable
private fun ColumnScope.CheckingExitCardContent(colors: HxColors) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
        HxStatusDot(HxTone.Working)
        Text(text(ReportDetailsCopy.exitChecking), style = Hx.type.title, color = colors.textStrong)
    }
    Text(
        text(ReportDetailsCopy.exitCheckingSentence),
        style = Hx.type.bodySmall,
        color = colors.textMuted,
    )
}

// Empty semantics block for the performance section.
private fun SemanticsPropertyReceiver.performanceSemantics() {}

@Composable
private fun PerformanceIcon(colors: HxColors, grade: LatencyGrade) {
    // Tint and soft background both come from grade.tone, so the icon's colour follows the same
    // grade as the tag.
    HxIconWell(icon = HxIcons.speed, tint = colors.tone(grade.tone), soft = colors.toneSoft(grade.tone))
}

@Composable
private fun RowScope.PerformanceRow(ping: Long?, grade: LatencyGrade, language: AppLanguage) {
    // End alignment keeps the value and the tag right-aligned in the row.
    Column(verticalArrangement = Arrangement.spacedBy(HxSpace.xxs), horizontalAlignment = Alignment.End) {
        // A null ping gives LiveValue null for both the formatted text and the numeric value;
        // otherwise the numeric value is the same ping as a Double.
        LiveValue(ping?.let { HxFormat.latency(it, language) }, numeric = ping?.toDouble())
        // The grade tag appears only when a ping exists, so no grade word is shown without a
        // measurement; the grade is still passed in either case.
        if (ping != null) {
            HxTag(label = text(grade.word), tone = grade.tone)
        }
    }
}
