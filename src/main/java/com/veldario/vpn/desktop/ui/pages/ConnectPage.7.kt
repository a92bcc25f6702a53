package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.ui.account.ServiceRing
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.model.ServiceSummary

// ── service card content ──────────────────────────────────────────────────────

@Composable
private fun ColumnScope.ServiceCardContent(
    service: ServiceSummary,
    actions: ConnectPageActions,
    colors: HxColors,
) {
    PanelTitle(DesktopCopy.panelService)
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServiceRing(service, size = 64.dp, strokeWidth = 6.dp)
        // Weight 1f gives this column only the width left beside the ring, so long names and
        // labels ellipsize instead of pushing the ring out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            Text(
                service.name,
                color = colors.textStrong,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Hx.type.title,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HxStatusDot(service.tone)
                // Time and data labels become one line, joined according to the current language's
                // list formatting.
                Text(
                    HxFormat.join(
                        listOf(text(service.timeLabel), text(service.dataLabel)),
                        currentLanguage,
                    ),
                    color = colors.textMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Hx.type.bodySmall,
                )
            }
        }
    }
    // The renew button appears only when the service needs renewal.
    if (service.needsRenewal) {
        // The spacer sits inside the renewal branch, so the card has no trailing gap when there is
        // no renew button. The click lambda below is remembered per actions and service: it stays
        // stable across recompositions and is rebuilt when either changes, so it never renews a
        // stale subscription id.
        Spacer(Modifier.height(HxSpace.md))
        // Expired or exhausted services get the stronger button style.
        HxButton(
            text(AppCopy.renew),
            remember(actions, service) { { actions.onRenew(service.subscriptionId) } },
            Modifier.fillMaxWidth(),
            if (!service.expired && !service.outOfData) HxButtonStyle.Tonal else HxButtonStyle.Primary,
            HxButtonSize.Small,
            HxIcons.renew,
        )
    }
}
