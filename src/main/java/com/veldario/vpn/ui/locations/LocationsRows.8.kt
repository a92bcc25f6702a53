package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLinearProgress
import com.veldario.vpn.ui.design.HxSpace

// Card content of the speed-test strip: the running icon, the title and progress text, the cancel
// button and the progress bar.
@Composable
private fun ColumnScope.speedTestStripContent(
    test: SpeedTestUi.Running,
    onCancel: () -> Unit,
    colors: HxColors,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A ping test shows the timer icon, and any other running test shows the speed icon.
        HxIconWell(if (test.ping) HxIcons.Timer else HxIcons.Speed)
        // Weight 1 gives the text column all the width the icon and button leave, so a long title
        // is cut to one line rather than pushing the cancel button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(runningTitle(test).text(), color = colors.textStrong, style = Hx.type.title, maxLines = 1)
            Text(speedTestProgressText(test), color = colors.textMuted, style = Hx.type.bodySmall)
        }
        HxButton(
            text = AppCopy.cancel.text(),
            onClick = onCancel,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            testTag = "locations_speed_cancel",
        )
    }
    Spacer(Modifier.height(HxSpace.md))
    Box(modifier = Modifier.padding(end = HxSpace.md), contentAlignment = Alignment.TopStart) {
        // The bar's spoken label reuses the visible title, so screen readers announce the same
        // test kind that is shown.
        HxLinearProgress(fraction = test.fraction, contentDescription = runningTitle(test).text())
    }
}
