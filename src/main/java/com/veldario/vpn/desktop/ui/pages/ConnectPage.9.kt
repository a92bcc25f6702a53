package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.core.network.V22Features
import com.veldario.vpn.ui.connect.ProblemCopy
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.ServiceSummary

// Card content shown when a service has ended: the status line, the explanation,
// and the renew, switch-account, check-again and payment-problem actions.
@Composable
internal fun ColumnScope.EndedCardContent(
    switchAccountId: String?,
    service: ServiceSummary,
    colors: HxColors,
    actions: ConnectPageActions,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HxStatusDot(tone = HxTone.Alert)
        Text(
            text = text(ProblemCopy.endedTitle),
            style = Hx.type.title,
            color = colors.textStrong,
        )
    }
    Spacer(Modifier.height(HxSpace.xs))
    // Picked by the same condition that shows the switch-account button below, so the body text
    // and the offered actions agree.
    val bodyCopy = if (switchAccountId != null) ProblemCopy.endedBody else ProblemCopy.endedBodyAlone
    Text(
        text = text(bodyCopy.with("name" to service.name)),
        style = Hx.type.bodySmall,
        color = colors.textMuted,
    )
    // Read once so the why-line and the check-again/payment row always show or hide together.
    val renewCenter = V22Features.current.renewCenter
    if (renewCenter) {
        Spacer(Modifier.height(HxSpace.xs))
        // Services that are out of data get the data explanation; every other ended service gets
        // the time one.
        Text(
            text = text(if (service.outOfData) ProblemCopy.endedWhyData else ProblemCopy.endedWhyTime),
            style = Hx.type.bodySmall,
            color = colors.textStrong,
            modifier = Modifier.testTag("desktop_connect_ended_why"),
        )
    }
    Spacer(Modifier.height(HxSpace.md))
    // Renew is always shown, whatever the flag or the account state.
    HxButton(
        text = text(AppCopy.renew),
        onClick = { actions.onRenew(service.subscriptionId) },
        modifier = Modifier.fillMaxWidth().testTag("desktop_connect_ended_renew"),
        style = HxButtonStyle.Primary,
        size = HxButtonSize.Small,
        icon = HxIcons.renew,
    )
    if (switchAccountId != null) {
        Spacer(Modifier.height(HxSpace.sm))
        HxButton(
            text = text(ProblemCopy.switchAccount),
            onClick = { actions.onSwitchAccount(switchAccountId) },
            modifier = Modifier.fillMaxWidth().testTag("desktop_connect_ended_switch"),
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Small,
            icon = HxIcons.account,
        )
    }
    if (renewCenter) {
        Spacer(Modifier.height(HxSpace.sm))
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f and split the row width equally; Top alignment keeps
            // their tops level if one label wraps onto more lines.
            HxButton(
                text = text(ProblemCopy.endedCheckAgain),
                onClick = { actions.onCheckAgain(service.subscriptionId) },
                modifier = Modifier.weight(1f).testTag("desktop_connect_ended_check_again"),
                style = HxButtonStyle.Outline,
                size = HxButtonSize.Small,
                icon = HxIcons.refresh,
            )
            // Unlike the other actions, this callback takes no subscription id, so it is passed as
            // is.
            HxButton(
                text = text(ProblemCopy.paymentProblem),
                onClick = actions.onPaymentProblem,
                modifier = Modifier.weight(1f).testTag("desktop_connect_ended_payment"),
                style = HxButtonStyle.Outline,
                size = HxButtonSize.Small,
                icon = HxIcons.report,
            )
        }
    }
}
