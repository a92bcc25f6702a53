package com.veldario.vpn.desktop.ui.pages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.ui.components.NetStatusBanner
import com.veldario.vpn.ui.connect.ConnectBanner
import com.veldario.vpn.ui.connect.ConnectMain
import com.veldario.vpn.ui.connect.ConnectUiState
import com.veldario.vpn.ui.connect.GlobeCard
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.DisabledReason
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxMotion
import com.veldario.vpn.ui.design.HxSpace

// Offered only when the connection failed or the account is blocked, and no failure card is shown.
@Composable
private fun ReportProblemLink(
    state: ConnectUiState,
    main: ConnectMain,
    onReportProblem: () -> Unit,
) {
    AnimatedVisibility(
        visible = main.failure == null &&
            (state.status.state == ConnectionState.Failed ||
                state.status.state == ConnectionState.Error ||
                state.status.disabledReason == DisabledReason.AccountBlocked),
    ) {
        TextButton(
            onClick = onReportProblem,
        ) {
            // The icon is decorative because the text beside it carries the meaning.
            Icon(
                imageVector = Hx.icons.Help,
                contentDescription = null,
                tint = Hx.colors.brand,
            )
            Spacer(Modifier.width(4.dp))
            Text(DesktopCopy.reportLink.text(), color = Hx.colors.brand)
        }
    }
}

@Composable
private fun ShortcutsHint() {
    Text(
        text = DesktopCopy.shortcutsHint.text(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.lg),
        color = Hx.colors.textFaint,
        textAlign = TextAlign.Center,
        style = Hx.type.caption,
    )
}

@Composable
private fun SidePanel(
    state: ConnectUiState,
    quick: List<QuickLocation>,
    actions: ConnectPageActions,
    main: ConnectMain,
    scopeHeight: Dp,
    modifier: Modifier = Modifier,
    problem: ProblemSignals.Active? = null,
) {
    // Read once so the globe card and the banner transition follow the same motion setting.
    val policy = Hx.motion
    Column(modifier = modifier.testTag("desktop_connect_side"), verticalArrangement = Arrangement.spacedBy(HxSpace.stack), horizontalAlignment = Alignment.Start) {
        GlobeCard(main, policy, state.smartChoiceAvailable, actions.connect.onOpenLocations, actions.connect.onSmartChoice, null, Modifier.testTag("desktop_connect_location"), scopeHeight)
        PlateButtons(state, actions.connect)
        // Keying on the banner's class means the transition runs only when the banner kind
        // changes. A new value of the same kind updates in place without animating.
        AnimatedContent(
            targetState = state.banner,
            transitionSpec = window@{
                // With motion turned off, zero-length fades swap the banner instantly instead of
                // sliding it.
                if (!policy.motionOk) {
                    return@window fadeIn(animationSpec = tween(0)) togetherWith fadeOut(animationSpec = tween(0))
                }
                (fadeIn(tween(HxMotion.short, easing = HxMotion.standardEasing)) +
                    slideIntoContainer(SlideDirection.Up, tween(HxMotion.short, easing = HxMotion.standardEasing), initialOffset = { (it.height * 0.25f).toInt() }))
                    .togetherWith(fadeOut(tween(HxMotion.short, easing = HxMotion.standardEasing)))
            },
            contentKey = { banner -> banner::class },
            label = "desktopConnectBanner",
        ) { banner ->
            ConnectBanner(
                banner = banner,
                showAccount = false,
                onRetry = actions.onRetry,
                onOpenAccount = actions.openAccount,
            )
        }
        NetStatusBanner(testTag = "desktop_connect_net_status")
        // The problem card appears only when an active signal is passed in. The default of null
        // hides it.
        problem?.let { s ->
            ProblemCard(problem = s, actions = actions)
        }
        // An expired or used-up service replaces the regular service card.
        val ended = state.service?.takeIf { it.expired || it.outOfData }
        ended?.let {
            EndedCard(
                service = it,
                switchAccountId = state.switchAccountId,
                actions = actions,
            )
        }
        // At most one of the ended card and the regular service card is shown. Neither appears
        // when there is no service.
        if (ended == null) {
            state.service?.let {
                ServiceCard(
                    service = it,
                    actions = actions,
                )
            }
        }
        // An empty list leaves out the quick switch row entirely.
        if (quick.isNotEmpty()) QuickSwitch(quick, actions.onQuickLocation)
    }
}
