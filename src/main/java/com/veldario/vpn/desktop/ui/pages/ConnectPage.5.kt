package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.ui.connect.ConnectActions
import com.veldario.vpn.ui.connect.ConnectUiState
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.model.ServiceSummary

/**
 * Panel headings use the muted caption style with bottom spacing, matching the other card
 * headings.
 */
@Composable
private fun PanelTitle(copy: Copy) {
    Text(
        text = copy.text(),
        style = Hx.type.caption,
        color = Hx.colors.textMuted,
        modifier = Modifier.padding(bottom = HxSpace.sm),
    )
}

@Composable
private fun PlateButtons(
    state: ConnectUiState,
    actions: ConnectActions,
) {
    // Nothing to show until the first location has been resolved.
    if (state.loading && state.location == null) return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        HxButton(
            label = DesktopCopy.change.text(),
            onClick = actions.onOpenLocations,
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Small,
            icon = HxIcons.locations,
            accountTag = "desktop_connect_change",
        )
        // The smart choice button is hidden unless the state reports it as available. It carries
        // no accountTag, unlike the change button.
        if (state.smartChoiceAvailable) {
            HxButton(
                label = com.veldario.vpn.ui.connect.ConnectCopy.smartChoice.text(),
                onClick = actions.onSmartChoice,
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Small,
                icon = HxIcons.bolt,
            )
        }
        // The weighted spacer takes the leftover width and pushes the share button to the far end
        // of the row. weight is only available inside a Row scope.
        Spacer(modifier = Modifier.weight(1f))
        // Share is offered only once a location exists, because there is no server to share before
        // that.
        if (state.location != null) {
            HxIconButton(
                icon = HxIcons.copy,
                contentDescription = AppCopy.share.text(),
                onClick = actions.onShareServer,
            )
        }
    }
}

@Composable
private fun ServiceCard(
    service: ServiceSummary,
    actions: ConnectPageActions,
) {
    val colors = Hx.colors
    HxCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = actions.connect.onOpenService,
        actionLabel = DesktopCopy.openAccount.text(),
        accountTag = "desktop_connect_service",
    ) {
        // A null daysLeft never falls in 0..3, and neither does a negative one, so warn is false
        // for both. For example, 3 warns, 4 does not, and -1 does not.
        val warn = service.daysLeft in 0..3
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(
                        when {
                            // This follows the same order as the text below it, so the dot and the
                            // instruction text always share one color.
                            service.ended -> colors.error
                            warn -> colors.warning
                            else -> colors.success
                        },
                        CircleShape,
                    ),
            )
            Spacer(Modifier.width(HxSpace.sm))
            Text(
                service.planTitle,
                style = Hx.type.caption,
                color = colors.textMuted,
            )
        }
        when {
            // The ended check comes before warn, so an ended service with 0..3 days left shows the
            // error text, not the warning.
            service.ended -> Text(
                service.serverInstruction,
                style = Hx.type.captionEmph,
                color = colors.error,
                modifier = Modifier.padding(top = HxSpace.sm),
            )
            warn -> Text(
                service.serverInstruction,
                style = Hx.type.captionEmph,
                color = colors.warning,
                modifier = Modifier.padding(top = HxSpace.sm),
            )
            // With no daysLeft, nothing is shown under the plan title. Any other non-warning
            // value, including a negative one on a service that has not ended, shows
            // daysLeftLabel.
            service.daysLeft == null -> Unit
            else -> Text(
                service.daysLeftLabel,
                style = Hx.type.captionEmph,
                color = colors.textSecondary,
                modifier = Modifier.padding(top = HxSpace.xs),
            )
        }
    }
}

@Composable
private fun EndedCard(
    service: ServiceSummary,
    switchAccountId: String,
    actions: ConnectPageActions,
) {
    val colors = Hx.colors
    HxCard(
        modifier = Modifier.fillMaxWidth(),
        accountTag = "desktop_connect_ended",
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(10.dp).background(colors.error, CircleShape))
            Spacer(Modifier.width(HxSpace.sm))
            Text(
                "Subscription ended",
                style = Hx.type.caption,
                color = colors.textMuted,
            )
        }
        Text(
            service.serverInstruction,
            style = Hx.type.captionEmph,
            color = colors.error,
            modifier = Modifier.padding(top = HxSpace.sm),
        )
        Text(
            "In-app renewal is disabled. Open your account in the browser.",
            style = Hx.type.caption,
            color = colors.textMuted,
            textAlign = TextAlign.Start,
            modifier = Modifier.padding(top = HxSpace.xs, bottom = HxSpace.md),
        )
        // A blank account id falls back to a dash, so the button never has an empty label. It
        // opens the same service target as the service card.
        HxButton(
            label = switchAccountId.ifBlank { "—" },
            onClick = actions.connect.onOpenService,
            fullWidth = true,
            accountTag = "desktop_connect_switch_account",
        )
    }
}

@Composable
private fun ProblemCard(
    problem: ProblemSignals.Active,
    actions: ConnectPageActions,
) {
    val colors = Hx.colors
    HxCard(
        modifier = Modifier.fillMaxWidth(),
        accountTag = "desktop_connect_problem",
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(10.dp).background(colors.error, CircleShape))
            Spacer(Modifier.width(HxSpace.sm))
            Text(
                "Recommended action",
                style = Hx.type.caption,
                color = colors.textMuted,
            )
        }
        Text(
            problem.primarySignal.title.text(),
            style = Hx.type.captionEmph,
            color = colors.error,
            modifier = Modifier.padding(top = HxSpace.sm),
        )
        Text(
            problem.primarySignal.subtitle.text(),
            style = Hx.type.caption,
            color = colors.textMuted,
            modifier = Modifier.padding(top = HxSpace.xs, bottom = HxSpace.md),
        )
        HxButton(
            label = problem.primarySignal.action.text(),
            onClick = { actions.onProblemAction(problem.primarySignal) },
            fullWidth = true,
            accountTag = "desktop_connect_problem_action",
        )
    }
}

@Composable
private fun QuickSwitch(
    quick: List<QuickLocation>,
    onClick: (QuickLocation) -> Unit,
) {
    val colors = Hx.colors
    HxCard(
        modifier = Modifier.fillMaxWidth(),
        level = HxLevel.Raised,
        accountTag = "desktop_connect_quick",
    ) {
        Text(
            "Quick switch",
            style = Hx.type.caption,
            color = colors.textMuted,
            modifier = Modifier.padding(bottom = HxSpace.sm),
        )
        // Each location gets one full-width button that passes that location back. An empty list
        // leaves only the heading.
        quick.forEach { location ->
            HxButton(
                label = location.title,
                onClick = { onClick(location) },
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Small,
                fullWidth = true,
            )
        }
    }
}
