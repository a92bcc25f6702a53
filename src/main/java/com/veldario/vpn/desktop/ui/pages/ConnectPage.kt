/*
 * Chooses one of three layouts for the connect screen. A pending site rule replaces everything
 * else, a window narrower than 1040dp gets a single scrolling column, and a wider one gets a
 * fixed-width side column between weighted spacers. All branches share the motion policy, the hero
 * light derived from status and the main model built from state, and every callback comes from
 * actions.
 */
package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.ui.connect.ConnectMainModel
import com.veldario.vpn.ui.connect.ConnectUiState
import com.veldario.vpn.ui.connect.rememberHeroLight
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.hxPageBackground

@Composable
fun ConnectPage(
    state: ConnectUiState,
    quick: List<QuickLocation>,
    actions: ConnectPageActions,
    modifier: Modifier = Modifier,
    problem: ProblemSignals.Active? = null,
    siteRules: Copy? = null,
) {
    val policy = Hx.motion
    // The light is keyed on status and motion policy, and it feeds both the page background and
    // the hero.
    val light = rememberHeroLight(state.status, policy)
    // The model is rebuilt only when state changes; the hero, the support card and ConnectMain all
    // read this one instance.
    val main = remember(state) { ConnectMainModel.of(state) }
    // The width from BoxWithConstraints drives the layout choice, and remembering the leakLevel
    // reference per light hands the background the same function until light changes.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .testTag("desktop_connect")
            .hxPageBackground(HxTone.Verified, leakLevel = remember(light) { light::leakLevel }),
    ) {
        // A non-null siteRules wins regardless of window width.
        if (siteRules != null) {
            // Правило сайта ждёт решения: показываем только его.
            SiteRulesMain(state.sites, state.sitesInProgress, siteRules, actions::onDiscardSiteRules, actions::onApplySiteRule)
        } else if (maxWidth < 1040.dp) {
            // Узкое окно: вертикальная компоновка в одну колонку.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center) {
                // Width is clamped to 360–480dp, and vertical scrolling keeps content reachable
                // when it is taller than the window.
                Column(
                    Modifier.widthIn(min = 360.dp, max = 480.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(Hx.space4),
                ) {
                    // Keying the remembered lambda on state makes it capture the current status
                    // rather than the one from first composition.
                    if (problem != null) ProblemWireBanner(problem, remember(state) { { actions.onOpenDiagnostic(state.status) } })
                    ConnectHero(state, light, main, Modifier.fillMaxWidth())
                        // The trailing boolean tells the selector whether a problem banner is
                        // showing.
                        CountrySelect(state.currentLocation, quick, state.status, actions.onSelectLocation, actions.onOpenTab, remember { { actions.onOpenTab(HxItem.Rules) } }, actions::onOpenPorts, problem != null, modifier = Modifier.fillMaxWidth())
                    // The support card appears only when the model supplies one.
                    main.supportCard?.let { SupportCard(it, actions.onOpenHunter, actions.onHideSupportCard) }
                }
            }
        } else {
            Row(Modifier.fillMaxSize().padding(Hx.space5), horizontalArrangement = Arrangement.Center) {
                // The 0.7 and 0.3 weights split leftover width, for example 300dp into 210dp and
                // 90dp, before each spacer is clamped to space4..space6, which pushes the column
                // left of center.
                Spacer(Modifier.widthIn(min = Hx.space4, max = Hx.space6).weight(0.7f).fillMaxHeight())
                WindowArrangement(Modifier.width(SIDE_WIDTH).fillMaxHeight(), PagePlacement.IntrinsicTop) {
                    if (problem != null) {
                        // Кнопка «Диагностика» открывает диагностику для текущего статуса.
                        ProblemWireBanner(problem, remember(state) { { actions.onOpenDiagnostic(state.status) } })
                    }
                    // The selector is frozen whenever status is anything other than Connected.
                    ConnectMain(
                        main = main,
                        policy = policy,
                        quick = quick,
                        frozen = state.status !is HanyouStatus.Connected,
                        onSelectNode = actions.onSelectLocation,
                        onOpenRules = remember { { actions.onOpenTab(HxItem.Rules) } },
                        onOpenPorts = actions::onOpenPorts,
                        hunterAlert = problem != null,
                        modifier = Modifier.widthIn(max = 440.dp),
                    )
                }
                Spacer(Modifier.widthIn(min = Hx.space4, max = Hx.space6).weight(0.3f).fillMaxHeight())
            }
        }
    }
}
