package com.veldario.vpn.desktop.ui.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.connect.ConnectActions
import com.veldario.vpn.ui.connect.ConnectHero
import com.veldario.vpn.ui.connect.ConnectMain
import com.veldario.vpn.ui.connect.ConnectStrip
import com.veldario.vpn.ui.connect.ConnectUiState
import com.veldario.vpn.ui.connect.ExitIpSlot
import com.veldario.vpn.ui.connect.HeroLight
import com.veldario.vpn.ui.connect.MainAction
import com.veldario.vpn.ui.connect.MainStatusBlock
import com.veldario.vpn.ui.connect.StripModel
import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSpace

// The stage: hero, status block, exit-IP slot, traffic strip, quiet actions,
// report link and the optional site-rules chip, stacked from the top.
@Composable
private fun Stage(
    state: ConnectUiState,
    light: HeroLight,
    wing: Dp,
    actions: ConnectPageActions,
    main: ConnectMain,
    siteRules: Copy? = null,
) {
    // Read once and handed to the status block, exit-IP slot and strip so they share the same
    // motion values.
    val motion = Hx.motion
    Column(
        modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ConnectHero(
            state = state.status,
            light = light,
            onAction = actions.connect.onAction,
            ringDiameter = wing,
        )
        MainStatusBlock(state = state, main = main, motion = motion)
        ExitIpSlot(
            exitIp = state.exitIp,
            motion = motion,
            onCopy = actions.connect.onCopyExitIp,
            modifier = Modifier.padding(top = HxSpace.sm),
        )
        Spacer(Modifier.height(HxSpace.lg))
        // widthIn(520) + fillMaxWidth(): fills the stage up to the cap, shrinks
        // below it. TopStart keeps a <520 strip pinned to the leading edge, not
        // centered.
        Box(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            val strip = main.strip
            val throughputState = state.throughput
            // Remembered per actions instance so ConnectStrip gets the same lambda across
            // recompositions and is rebuilt only when actions is replaced.
            val onCancel = remember(actions) { { actions.connect.onAction(ConnectTapAction.Cancel) } }
            // Keyed on actions only.
            val onStripAction = remember(actions) { { action: MainAction -> stageMainAction(actions, action) } }
            ConnectStrip(
                strip = strip,
                throughput = throughputState,
                motion = motion,
                onCancel = onCancel,
                onAction = onStripAction,
                onOpenReport = actions.connect.onOpenReport,
            )
        }
        QuietActions(state, main, actions.connect)
        ReportProblemLink(state, main, actions.onReportProblem)
        // The chip is absent by default, since siteRules defaults to null.
        if (siteRules != null) {
            SiteRulesChip(
                text = siteRules,
                onClick = actions.onOpenSiteRules,
                modifier = Modifier.padding(top = HxSpace.sm),
            )
        }
    }
}

// Quiet copy: the Copy.secondary line, rendered under the strip, shown only
// when there is no failure and the strip holds an action.
@Composable
private fun QuietActions(state: ConnectUiState, main: ConnectMain, actions: ConnectActions) {
    val secondary = state.copy.secondary
    // A failure or a non-Action strip hides the line even when Copy.secondary is set.
    val second = if (main.failure == null && main.strip is StripModel.Action) secondary else null
    AnimatedVisibility(visible = second != null) {
        // AnimatedVisibility keeps its content composed while the exit animation runs, and by then
        // second is already null, so this check is required; it also smart-casts second for the
        // text.
        if (second != null) {
            IncidentLink(
                text = second,
                onClick = when (second) {
                    Copy.REENABLE_NOW -> actions.onPause
                    Copy.TRY_AGAIN -> actions.onConnect
                    else -> actions.onHideSecondary
                },
                quiet = true,
            )
        }
    }
}
