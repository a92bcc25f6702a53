/*
 * Keeps one lambda instance that draws the report's empty-timeline message in muted, start-aligned
 * small body text.
 */
package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx

/**
 * Shared card content shown when the report has no events.
 */
internal object ComposableSingletonsConnectionReportScreen {
    /**
     * The ColumnScope receiver means it can only be passed where a column-scoped content slot is
     * expected.
     */
    val eventsEmptyText: @Composable ColumnScope.() -> Unit = { Text(ReportCopy.eventsEmpty.text(), color = Hx.colors.textMuted, textAlign = TextAlign.Start, style = Hx.type.bodySmall) }
}
