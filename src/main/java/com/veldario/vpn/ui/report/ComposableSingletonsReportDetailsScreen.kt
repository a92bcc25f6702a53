package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx

/**
 * Shared card content shown when the details screen has no checks.
 */
internal object ComposableSingletonsReportDetailsScreen {
    /**
     * One shared lambda reused across compositions. It sets no alignment, unlike the events text,
     * so Text's default applies.
     */
    val checksEmptyText: @Composable ColumnScope.() -> Unit = { Text(ReportDetailsCopy.checksEmpty.text(), color = Hx.colors.textMuted, style = Hx.type.bodySmall) }
}
