package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.ui.connect.ConnectFlagLight
import com.veldario.vpn.ui.connect.ConnectMain
import com.veldario.vpn.ui.connect.ConnectUiState
import com.veldario.vpn.ui.connect.HeroLight
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy

@Composable
private fun ConnectPageContent(
    main: ConnectMain,
    policy: MotionPolicy,
    state: ConnectUiState,
    siteRules: Copy,
    light: HeroLight,
    quick: List<QuickChipUi>,
    problem: ProblemSignals.Active,
    actions: ConnectPageActions,
) {
    // A two-column stage — hero (over the ambient flag) on the left, the side panel on
    // the right — that stacks as one centred column when the window is narrower than 900dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Drawn first so the flag light sits beneath both layouts, since later children of the box
        // paint over earlier ones.
        ConnectFlagLight(main.globe, policy)
        val wide = maxWidth >= 900.dp
        val contentW = if (wide) maxWidth - SIDE_WIDTH else maxWidth
        // The pulse wings grow with the space left for the hero.
        val wing = heroWingWidth(this@BoxWithConstraints.maxHeight, contentW)
        // The side panel's scope grows with the window height, within 260dp..420dp.
        val scope = if (wide) (maxHeight * 0.52f).coerceIn(260.dp, 420.dp) else 300.dp
        if (wide) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f gives this column the width left after the side panel, which is the
                // contentW the wings were sized from. It scrolls apart from the side panel, which
                // has its own scroll state.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = HxSpace.xxxl, vertical = HxSpace.xxl),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StageHeader(state.updatePill, actions.connect)
                    Spacer(Modifier.weight(1f))
                    Stage(state, light, wing, actions, main, siteRules)
                    Spacer(Modifier.weight(1f))
                    ShortcutsHint()
                }
                // Its fixed SIDE_WIDTH must match the width subtracted for contentW, or the wings
                // are sized for a hero width that doesn't exist.
                SidePanel(
                    state, quick, actions, main, scope,
                    Modifier
                        .width(SIDE_WIDTH)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(top = HxSpace.xxl, end = HxSpace.xxl, bottom = HxSpace.xxl),
                    problem,
                )
            }
        } else {
            // Below 900dp the whole page shares one scroll state, so hero and side panel scroll
            // together.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(HxSpace.xxl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                StageHeader(state.updatePill, actions.connect)
                Stage(state, light, wing, actions, main, siteRules)
                // A fixed gap stands in for the weighted spacers of the wide layout.
                Spacer(Modifier.height(HxSpace.xxl))
                // Capped at 560dp so the panel doesn't stretch across windows just under the 900dp
                // break.
                SidePanel(
                    state, quick, actions, main, scope,
                    Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                    problem,
                )
            }
        }
    }
}
