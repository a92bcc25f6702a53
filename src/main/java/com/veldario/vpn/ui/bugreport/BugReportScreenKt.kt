package com.veldario.vpn.ui.bugreport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTone

// Content of the queued card: an offline icon well beside a status pill and a muted line
// of text that depends on whether the rate limit applies.
@Composable
private fun ColumnScope.QueuedCardContent(rateLimited: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(HxSpace.md), verticalAlignment = Alignment.CenterVertically) {
        HxIconWell(HxIcons.offline, tint = Hx.colors.caution, background = Hx.colors.cautionSoft)
        // Weight 1 gives this column the row width left after the icon well, so long copy wraps
        // instead of squeezing the icon.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
            HxStatusPill(BugReportCopy.QueuedTitle.text(), HxTone.Caution, dot = true, pulse = true)
            // Only this line changes when rate-limited; the pill above keeps the queued title in
            // both cases, so the card still reads as queued.
            Text((if (rateLimited) BugReportCopy.RateLimitedSub else BugReportCopy.QueuedSub).text(), style = Hx.type.bodySmall, color = Hx.colors.textMuted)
        }
    }
}
