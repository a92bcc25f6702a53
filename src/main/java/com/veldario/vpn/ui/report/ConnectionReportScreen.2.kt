package com.veldario.vpn.ui.report

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxToneCard
import com.veldario.vpn.ui.model.ExitProof

@Composable
private fun ExitSection(state: ConnectionReportUiState,
                        now: State<Long>,
                        actions: ConnectionReportActions,
                        modifier: Modifier) {
    val exit = state.exit
    // Captured here because transitionSpec runs outside composition.
    val policy = Hx.motion

    // Verified only with an exit proof on a connected link; while reconnecting or
    // blocked by the kill switch the card shows the restoring state, otherwise the
    // check is still pending.
    val stage = when {
        // Order matters: Connected without an exit proof falls through to Checking, and
        // Reconnecting or KillSwitchBlocked shows Restoring even if a stale exit is still set.
        exit != null && state.status.state == ConnectionState.Connected -> ExitStage.Verified
        state.status.state == ConnectionState.Reconnecting ||
            state.status.state == ConnectionState.KillSwitchBlocked -> ExitStage.Restoring
        else -> ExitStage.Checking
    }

    AnimatedContent(targetState = stage,
        modifier = modifier,
        transitionSpec = { exitSectionTransition(policy, this) },
        label = "reportExit") { shown ->
        when (shown) {
            // The outgoing Verified content keeps composing during the transition, when the
            // current state may no longer hold an exit; returning draws nothing instead of failing
            // on null.
            ExitStage.Verified -> VerifiedExitCard(exit ?: return@AnimatedContent,
                state = state, now = now, actions = actions)

            ExitStage.Restoring -> RestoringExitCard()

            else -> PendingExitCard(
                state = state, actions = actions)
        }
    }
}

@Composable
private fun RestoringExitCard() {
    val colors = Hx.colors
    HxToneCard(tone = HxTone.Caution, modifier = Modifier.fillMaxWidth(),
        tag = "report_exit_restoring") {
        restoringExitCardContent(colors = colors)
    }
}

/**
 * now stays a State so its value is read only inside the card content, and clock ticks don't
 * recompose this section.
 */
@Composable
private fun VerifiedExitCard(exit: ExitProof,
                             state: ConnectionReportUiState,
                             now: State<Long>,
                             actions: ConnectionReportActions) {
    val lang = currentLanguage
    val colors = Hx.colors
    HxToneCard(tone = HxTone.Verified,
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(VeldarioMotion.spatial()),
        tag = "report_exit") {
        verifiedExitCardContent(colors, exit, lang, state, actions, now)
    }
}

@Composable
private fun PendingExitCard(state: ConnectionReportUiState, actions: ConnectionReportActions) {
    val colors = Hx.colors
    HxToneCard(tone = HxTone.Working, modifier = Modifier.fillMaxWidth(),
        tag = "report_exit_pending") {
        pendingExitCardContent(colors, state, actions)
    }
}

@Composable
private fun CheckAgainButton(checking: Boolean, onClick: () -> Unit) {
    // Disabled while a check runs, so repeated taps can't start another one.
    HxButton(text = text(if (checking) ReportCopy.checkingNow else ReportCopy.checkAgain),
        size = HxButtonSize.Small,
        style = HxButtonStyle.Tonal,
        enabled = !checking,
        onClick = onClick,
        leadingIcon = HxIcons.refresh,
        tag = "report_check_again")
}
