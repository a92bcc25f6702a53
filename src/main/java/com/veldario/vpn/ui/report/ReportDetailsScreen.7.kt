package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace

// Card shown when there is no connection: an icon well beside a title and a sentence,
// followed by a button that opens the connect screen. While a connection is in progress
// it shows the connection's own copy in the working colours instead.
@Composable
private fun NotConnectedCard(
    state: ReportDetailsUiState,
    actions: ReportDetailsActions,
    modifier: Modifier,
) {
    val colors = Hx.colors
    // One flag picks the well's colours, the title and the sentence together, so the working
    // colours never appear beside the not-connected copy.
    val busy = state.isBusy
    val copy = state.connectionCopy
    HxCard(modifier = modifier) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxIconWell(
                icon = HxIcons.gate,
                tone = if (busy) colors.working else colors.accent,
                fill = if (busy) colors.workingSoft else colors.accentSoft,
            )
            // Weight 1 gives the text the width left after the well, so long copy wraps instead of
            // pushing the well out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = (if (busy) copy.title else ReportDetailsCopy.notConnectedTitle).text(),
                    style = Hx.type.title,
                    color = colors.textStrong,
                )
                Text(
                    text = (if (busy) copy.sentence else ReportDetailsCopy.notConnectedSentence).text(),
                    style = Hx.type.bodySmall,
                    color = colors.textMuted,
                )
            }
        }
        // The button stays visible and clickable even while busy. Any lookup by its test tag
        // breaks if the tag is renamed.
        HxButton(
            text = ReportDetailsCopy.goToConnect.text(),
            onClick = actions.onOpenConnect,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md),
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.connect,
            testTag = "details_go_to_connect",
        )
    }
}
