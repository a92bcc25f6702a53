package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.ui.connect.ConnectActions
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.model.UpdatePillUi

/**
 * Header for the connect page: the title, the update-pill slot and the report button, left to
 * right, all centred vertically.
 */
@Composable
private fun StageHeader(
    pill: UpdatePillUi?,
    actions: ConnectActions,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("desktop_connect_header"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text(AppCopy.tabConnect), color = Hx.colors.textStrong, style = Hx.type.titleLarge)
        // Reserve a fixed-size slot even when there is no update, so the header
        // layout stays the same whether or not an update is pending.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(UpdatePillSlotHeight)
                .padding(horizontal = HxSpace.md),
            contentAlignment = Alignment.Center,
        ) {
            if (pill != null) {
                // The pill fills the slot's width, minus the md padding on each side, and opens
                // the update flow when tapped.
                UpdatePill(pill, actions.onOpenUpdate, Modifier.fillMaxWidth())
            }
        }
        // The report button is always shown. Because the slot before it takes all leftover width
        // through weight(1f), the button stays pinned to the row's right edge.
        HxButton(
            text(DesktopCopy.connectionReport),
            actions.onOpenReport,
            variant = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            icon = HxIcons.report,
            testTag = "connect_report_button",
        )
    }
}
