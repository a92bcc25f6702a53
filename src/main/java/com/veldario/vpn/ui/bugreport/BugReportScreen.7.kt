package com.veldario.vpn.ui.bugreport

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill

// Expanded diagnostics content: connection state pill followed by one row per context line.
@Composable
private fun AnimatedVisibilityScope.DiagnosticsCardContent(
    state: BugReportUiState,
    colors: HxColors,
) {
    Column(
        modifier = Modifier.padding(top = HxSpace.md),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the label take all width the pill leaves, so the pill always sits
            // at the row's trailing edge however long the label is.
            Text(
                text = text(BugReportCopy.contextState),
                style = Hx.type.bodySmall,
                color = colors.textMuted,
                modifier = Modifier.weight(1f),
            )
            // Word and tone both come from the same state, so they stay in step.
            HxStatusPill(
                text = text(state.connectionWord),
                tone = state.connectionTone,
            )
        }
        // Lines render in list order; an empty context list leaves only the state row.
        state.context.forEach { line ->
            ContextLine(line = line)
        }
    }
}
