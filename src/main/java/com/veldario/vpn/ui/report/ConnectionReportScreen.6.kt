package com.veldario.vpn.ui.report

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.veldario.vpn.ui.connect.ConnectCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.model.VpnStatus
import kotlinx.coroutines.delay

/**
 * Stateless Connection Report screen driven by [ConnectionReportUiState]. Given
 * the same UiState it renders an identical layout; only the values change.
 *
 * Decomposed into small section composables, each revealed with a cascaded
 * entrance indexed by its position.
 *
 *  - Live: summary → EXIT block → "Core checks" (an Iranian-apps Warn row is
 *    tappable) → live speed → session → route → recent events → footer.
 *  - Not connected: the not-connected block replaces summary and EXIT, and no
 *    live numbers are shown.
 */
@Composable
fun ConnectionReportScreen(
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
    modifier: Modifier = Modifier,
) {
    val policy = MotionPolicy.current
    // Starts false and flips after the first composition, so the entrance animates from 0 to 1
    // once; later recompositions keep it at 1.
    var entered by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered = true }
    val entrance = animateFloatAsState(if (entered) 1f else 0f, label = "reportEntrance")
    val rise = HxSpace.xl
    // One ticking clock shared by every real-time timer: it only ticks while the
    // report is showing Connected and the session's start instant is known;
    // otherwise it stops, so any derived duration freezes at its last value.
    val isConnected = state.status == VpnStatus.Connected
    val connectedAtMillis = state.status.connectedAtMillis
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(isConnected, connectedAtMillis) {
        // Refreshes the clock as soon as Connected is reached, so durations don't show a stale
        // instant until the first tick a second later.
        if (isConnected) now.longValue = System.currentTimeMillis()
        // Both keys are fixed for this run, so the loop never ends on its own; it stops only when
        // a key changes or the screen leaves composition.
        while (isConnected && connectedAtMillis != null) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    val report = state
    HxScreen(modifier = modifier) {
        // Counts up in call order, so when a section is skipped every later section moves one step
        // earlier in the cascade.
        var section = 0
        // Each call reveals the next section in the cascade.
        val next: () -> androidx.compose.ui.Modifier = { Modifier.entrance(entrance, section++, rise) }
        if (report.isLive) {
            // The clock is passed as a state holder, not a value, so each tick is read inside the
            // section that shows it.
            SummaryCard(report, now, Modifier.then(next()))
            ExitSection(report, now, actions, Modifier.then(next()))
        } else {
            NotConnected(report, actions, Modifier.then(next()))
        }
        Column(modifier = Modifier.then(next())) {
            HxSectionHeader(text(ReportCopy.checksHeader))
            HxRowGroup(contentDescription = "report_checks") {
                report.checks.forEachIndexed { index, check ->
                    if (index > 0) {
                        HxDivider(startIndent = HxSize.leadingTile + HxSpace.xl)
                    }
                    CheckRow(
                        check = check,
                        index = index,
                        checking = report.checking,
                        policy = policy,
                        onTap = if (check.kind == CheckKind.IranianApps &&
                            check.verdict == CheckVerdict.Warn)
                            actions.onOpenIranApps else null,
                    )
                }
            }
        }
        if (report.isLive) {
            LiveSpeedSection(report, modifier = Modifier.then(next()))
            SessionSection(live = report.live, connectedAtMillis = report.status.connectedAtMillis, now = now, modifier = Modifier.then(next()))
        }
        // Takes a cascade index only when a location exists.
        report.location?.let { RouteSection(it, modifier = Modifier.then(next())) }
        EventsSection(report, now, modifier = Modifier.then(next()))
        FooterSection(actions, modifier = Modifier.then(next()))
    }
}

// ── a11y helpers ───────────────────────────────────────────────────────────────

/** Content description of the session timer. */
private fun SemanticsPropertyReceiver.timerDescriptionSemantics(shown: String, lang: AppLanguage) {
    contentDescription = ConnectCopy.timerDescription.with("time" to shown).resolve(lang)
}
