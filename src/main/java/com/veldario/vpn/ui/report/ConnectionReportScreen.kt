/*
 * Builds the Connection Report screen in Compose from a ConnectionReportUiState and a
 * ConnectionReportActions callback set. The top-level composable owns two pieces of local state.
 * One is an entrance flag that animates every section in with a cascade index. The other is a
 * wall-clock `now` value that ticks once a second while connected. It passes `now` down as a State
 * so only the timers and relative times that read it recompose. Live sessions show a summary card
 * and an animated exit card. Otherwise an idle block replaces both. Checks, optional live speed,
 * session and route, events and the footer follow in a fixed order.
 */
package com.veldario.vpn.ui.report

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import com.veldario.vpn.ui.connect.ConnectCopy
import com.veldario.vpn.ui.connect.ThroughputSample
import com.veldario.vpn.ui.connect.rememberTicker
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.ConnectionCopyEntry
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStateBlock
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxToneCard
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LiveStats
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.model.RouteLane
import kotlin.ranges.coerceAtLeast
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
internal fun ConnectionReportScreen(
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
    modifier: Modifier = Modifier,
) {
    // Read once here and passed to every CheckRow, so all rows share the same motion policy.
    val policy = Hx.motion
    // Starts false and is flipped only after the first composition, so animateFloatAsState below
    // actually animates from 0 to 1 instead of starting at 1.
    var entered by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered = true }
    // One shared 0..1 progress value; each section offsets its own reveal from it by its cascade
    // index.
    val entrance = animateFloatAsState(if (entered) 1f else 0f, label = "reportEntrance")
    // The vertical distance handed to every entrance; the same value is used for all sections.
    val rise = HxSpace.xl
    // One ticking clock shared by every real-time timer: it only ticks while the
    // report is showing Connected and the session's start instant is known;
    // otherwise it stops, so any derived duration freezes at its last value.
    val isConnected = state.status.state == ConnectionState.Connected
    // Prefers the status's start instant and falls back to the live stats; if both are null the
    // ticker loop below never runs.
    val connectedAtMillis = state.status.connectedAtMillis ?: state.live?.connectedAtMillis
    // Remembered across recompositions and passed down as State, so a tick recomposes only the
    // readers of now.value, not this whole screen.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on both values, so a change in either cancels the running loop and starts a fresh one.
    LaunchedEffect(isConnected, connectedAtMillis) {
        // Snaps the clock to the present on (re)connect, so a duration does not first show a value
        // frozen from an earlier session.
        if (isConnected) now.longValue = System.currentTimeMillis()
        // The loop conditions are captured keys, not live reads; the loop ends only when the
        // effect is restarted or leaves composition.
        while (isConnected && connectedAtMillis != null) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Every section below is laid out inside the screen scaffold, which also wires the back
    // action.
    HxScreen(text(AppCopy.connectionReport), "screen_report", modifier, actions.onBack, text(AppCopy.back)) {
        // Reset to 0 on every recomposition of this lambda, so indices follow which sections are
        // present. Live with a location gives summary 0, exit 1, checks 2, speed 3, session 4,
        // route 5, events 6, footer 7. Not live without a location gives idle block 0, checks 1,
        // events 2, footer 3.
        var section = 0
        // Each call reveals the next section in the cascade.
        val next: () -> androidx.compose.ui.Modifier = { Modifier.entrance(entrance, section++, rise) }
        // isLive picks between the summary plus exit pair and the single not-connected block; both
        // paths consume exactly the cascade indices they render.
        if (state.isLive) {
            SummaryCard(state, now, Modifier.then(next()))
            ExitSection(state, now, actions, Modifier.then(next()))
        } else {
            NotConnected(state, actions, Modifier.then(next()))
        }
        Column(modifier = Modifier.then(next())) {
            HxSectionHeader(text(ReportCopy.checksHeader))
            HxRowGroup(testTag = "report_checks") {
                // Rows keep the order of state.checks; the index also goes to CheckRow.
                state.checks.forEachIndexed { index, check ->
                    if (index > 0) {
                        HxDivider(startInset = HxSize.leadingTile + HxSpace.xl)
                    }
                    // Only an Iranian-apps check with a Warn verdict gets a click handler; every
                    // other kind or verdict passes null and stays non-tappable.
                    CheckRow(
                        check = check,
                        index = index,
                        checking = state.checking,
                        policy = policy,
                        onClick = if (check.kind == CheckKind.IranianApps &&
                            check.verdict == CheckVerdict.Warn)
                            actions.onOpenIranApps else null,
                    )
                }
            }
        }
        // Both live-only sections are skipped together when not live, so they take no cascade
        // index.
        if (state.isLive) {
            LiveSpeedSection(state, modifier = Modifier.then(next()))
            // Gets the raw status start instant; SessionSection applies its own fallback to the
            // live stats.
            SessionSection(live = state.live, connectedAtMillis = state.status.connectedAtMillis, now = now, modifier = Modifier.then(next()))
        }
        // The route section exists only when a location is known; without one, events take its
        // cascade slot.
        state.location?.let { RouteSection(it, modifier = Modifier.then(next())) }
        // Events and the footer always render, live or not, and always come last.
        EventsSection(state, now, modifier = Modifier.then(next()))
        FooterSection(actions, modifier = Modifier.then(next()))
    }
}

// ── a11y helpers ───────────────────────────────────────────────────────────────

/** Content description of the session timer. */
private fun SemanticsPropertyReceiver.timerDescriptionSemantics(shown: String, lang: AppLanguage) {
    contentDescription = ConnectCopy.timerDescription.with("time" to shown).resolve(lang)
}

/** The status summary: pill and timer, title and sentence, and the live numbers. */
@Composable
private fun SummaryCard(
    state: ConnectionReportUiState,
    now: State<Long>,
    modifier: Modifier,
) {
    // Captured once and passed into the content, so every string and duration in the card resolves
    // in the same language.
    val lang = currentLanguage
    HxCard(modifier = modifier.fillMaxWidth(), level = HxLevel.High, testTag = "report_summary") {
        // The copy is derived from the whole status, so the pill word, title and sentence change
        // together with it.
        summaryCardContent(ConnectionCopy.of(state.status), Hx.colors, state.live, state, now, lang)
    }
}

@Composable
private fun LiveNumbers(live: LiveStats) {
    // Download and upload share HxFormat.speed; ping uses HxFormat.latency, each in the current
    // language.
    val language = currentLanguage
    val colors = Hx.colors
    // Graded from a possibly null ping; its tone colours the ping metric below.
    val grade = LatencyGrade.of(live.pingMillis)

    Row(
        modifier = Modifier.fillMaxWidth().testTag("report_live"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each unknown rate stays null in both the formatted text and the numeric value, so
        // ReportMetric receives nothing to show rather than a zero.
        ReportMetric(
            HxIcons.down,
            ReportCopy.download.resolve(language),
            live.downloadBytesPerSecond?.let { HxFormat.speed(it, language) },
            live.downloadBytesPerSecond?.toDouble(),
            colors.accent,
            "down",
        )
        ReportMetric(
            HxIcons.up,
            ReportCopy.upload.resolve(language),
            live.uploadBytesPerSecond?.let { HxFormat.speed(it, language) },
            live.uploadBytesPerSecond?.toDouble(),
            colors.iceSoft,
            "up",
        )
        // Only a worrying ping takes its tone colour for the value; otherwise it reads as plain text.
        ReportMetric(
            HxIcons.speed,
            ReportCopy.ping.resolve(language),
            live.pingMillis?.let { HxFormat.latency(it, language) },
            live.pingMillis?.toDouble(),
            colors.tone(grade.tone),
            "ping",
            if (grade.tone != HxTone.Caution && grade.tone != HxTone.Alert) {
                // Any tone other than Caution or Alert keeps the value in the normal strong text
                // colour. For example, a Verified-graded ping is shown like the other numbers.
                colors.textStrong
            } else {
                // For Caution or Alert the value takes the same tone colour as the metric's icon.
                colors.tone(grade.tone)
            },
        )
    }
}

@Composable
private fun ExitSection(state: ConnectionReportUiState,
                        now: State<Long>,
                        actions: ConnectionReportActions,
                        modifier: Modifier) {
    // Read once so the stage choice and the Verified branch below see the same proof.
    val exit = state.exit
    val policy = Hx.motion

    // Verified only with an exit proof on a connected link; while reconnecting or
    // blocked by the kill switch the card shows the restoring state, otherwise the
    // check is still pending.
    val stage = when {
        // The branches are tried in order. Connected without a proof falls to Checking, and
        // Reconnecting with a stale proof still yields Restoring, because the proof only counts
        // when connected.
        exit != null && state.status.state == ConnectionState.Connected -> ExitStage.Verified
        state.status.state == ConnectionState.Reconnecting ||
            state.status.state == ConnectionState.KillSwitchBlocked -> ExitStage.Restoring
        else -> ExitStage.Checking
    }

    // Animates between stages rather than between states, so new values inside the same stage
    // update in place without replaying the swap transition.
    AnimatedContent(targetState = stage,
        modifier = modifier,
        transitionSpec = { exitSectionTransition(policy) },
        label = "reportExit") { shown ->
        when (shown) {
            // The lambda also runs for an outgoing Verified slot during a transition. If the proof
            // has meanwhile become null, that slot renders nothing instead of failing.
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
    // Caution tone marks the reconnect or kill-switch period; this card shows only static copy and
    // no actions.
    HxToneCard(tone = HxTone.Caution, modifier = Modifier.fillMaxWidth(),
        testTag = "report_exit_restoring") {
        restoringExitCardContent(colors = colors)
    }
}

@Composable
private fun VerifiedExitCard(exit: ExitProof,
                             state: ConnectionReportUiState,
                             now: State<Long>,
                             actions: ConnectionReportActions) {
    val lang = currentLanguage
    val colors = Hx.colors
    // animateContentSize smooths height changes such as the masked address line or the checked-ago
    // part appearing or disappearing.
    HxToneCard(tone = HxTone.Verified,
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(VeldarioMotion.spatial()),
        testTag = "report_exit") {
        verifiedExitCardContent(colors, exit, lang, state, actions, now)
    }
}

@Composable
private fun PendingExitCard(state: ConnectionReportUiState, actions: ConnectionReportActions) {
    val colors = Hx.colors
    // Working tone marks the still-pending check; its content includes the same check-again button
    // as the verified card.
    HxToneCard(tone = HxTone.Working, modifier = Modifier.fillMaxWidth(),
        testTag = "report_exit_pending") {
        PendingExitContent(colors, state, actions)
    }
}

@Composable
private fun CheckAgainButton(checking: Boolean, onClick: () -> Unit) {
    // While a check runs, the label switches to checking-now and the button is disabled, so a
    // second check cannot be started from here.
    HxButton(text = text(if (checking) ReportCopy.checkingNow else ReportCopy.checkAgain),
        size = HxButtonSize.Small,
        style = HxButtonStyle.Tonal,
        enabled = !checking,
        onClick = onClick,
        leadingIcon = HxIcons.refresh,
        testTag = "report_check_again")
}

// Verified-exit card: the country flag and name, the masked address,
// the time-since-verified/checked line and the check-again button.
@Composable
private fun ColumnScope.verifiedExitCardContent(
    colors: HxColors,
    exit: ExitProof,
    lang: AppLanguage,
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
    now: State<Long>,
) {
    Text(
        text = text(ReportCopy.exit),
        color = colors.verified,
        style = Hx.type.caption,
    )

    Row(
        modifier =
            Modifier.padding(top = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The flag and name come from the exit proof, not the selected route, so they can differ
        // from the route card below.
        HxFlag(countryCode = exit.countryCode, size = HxSize.leadingTile)
        Column(Modifier.weight(1f)) {
            Text(
                text = text(exit.countryName),
                color = colors.textStrong,
                style = Hx.type.titleLarge,
            )
            // A blank masked address drops its line entirely instead of leaving an empty row.
            if (exit.maskedIp.isNotBlank()) {
                Text(
                    text = HxFormat.ltr(exit.maskedIp),
                    color = colors.text,
                    style = Hx.type.numeric,
                )
            }
        }
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // Rebuilt on every tick because it reads now.value. The verified-ago part is always
        // present. Checked-ago is added only when checkedAtMillis is known, so the joined line has
        // one or two parts.
        val parts =
            buildList {
                add(
                    ReportCopy.verifiedAgo
                        .with("time" to HxFormat.relative(now.value - exit.verifiedAtMillis, lang))
                        .resolve(lang),
                )
                state.checkedAtMillis?.let { checkedAt ->
                    add(
                        ReportCopy.checkedAgo
                            .with("time" to HxFormat.relative(now.value - checkedAt, lang))
                            .resolve(lang),
                    )
                }
            }
        // The weight lets the text take the leftover width and wrap, keeping the button at its
        // natural size on the right.
        Text(
            text = HxFormat.join(parts, lang),
            modifier = Modifier.weight(1f),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
        CheckAgainButton(checking = state.checking, onClick = actions.onCheckAgain)
    }
}

/** Idle state shown when there is no live session. */
@Composable
private fun NotConnected(
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
    modifier: Modifier,
) {
    // Copy comes from the status even here, so the pill still names the actual state, for example
    // reconnecting or blocked.
    val copy = ConnectionCopy.of(state.status)
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        HxStatusPill(
            text = copy.statusWord.text(),
            tone = state.status.tone,
            pulsing = true,
        )
        // The single primary action sends the user to the connect screen; this block shows no live
        // numbers.
        HxStateBlock(
            title = ReportCopy.notConnectedTitle.text(),
            message = ReportCopy.notConnected.text(),
            icon = HxIcons.gate,
            tone = HxTone.Idle,
            primary = HxStateAction(
                label = ReportCopy.goToConnect.text(),
                onClick = actions.onOpenConnect,
                testTag = "report_go_to_connect",
                icon = HxIcons.connect,
            ),
            testTag = "report_not_connected",
        )
    }
}

/** Section header plus a full-width card with the live throughput of the session. */
@Composable
private fun LiveSpeedSection(state: ConnectionReportUiState, modifier: Modifier) {
    val lang = currentLanguage
    val colors = Hx.colors
    // The final sample is treated as the current reading; with no samples it is null and the
    // legends show labels only.
    val latest = state.throughput.lastOrNull()
    Column(modifier) {
        // The peak is placed in the header's trailing slot and may render nothing.
        HxSectionHeader(ReportCopy.liveSpeed.text()) {
            LiveSpeedPeak(state, lang, colors)
        }
        HxCard(Modifier.fillMaxWidth()) {
            // The card body gets the same language and colours as the header, so both format
            // speeds alike.
            LiveCardBody(state, latest, lang, colors)
        }
    }
}

/** Compact streaming tier tag; hidden while the tier has no label. */
@Composable
private fun StreamingTierTag(tier: StreamingTier, modifier: Modifier = Modifier) {
    // A tier without a label draws nothing, not even spacing from the passed modifier.
    val label = tier.label ?: return // no label — tag hidden
    // Low maps to Caution; every other labelled tier is shown as Verified.
    HxTag(
        text = label.text(),
        modifier = modifier.testTag("report_streaming"),
        icon = HxIcons.play,
        tone = if (tier == StreamingTier.Low) HxTone.Caution else HxTone.Verified,
    )
}

// A colored dot followed by a label and, when present, a value.
@Composable private fun Legend(ink: Color, label: String, value: String?,
) = Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
    // The dot's colour ties each legend to its series in the throughput chart below.
    Box(Modifier.size(HxSize.dot).background(ink, HxShapes.pill))
    Text(label, style = Hx.type.caption, color = Hx.colors.textMuted)
    // A null value leaves just the dot and label, as when there are no throughput samples yet.
    if (value != null) Text(value, style = Hx.type.label, color = Hx.colors.textStrong)
}

@Composable private fun SessionSection(live: LiveStats?, connectedAtMillis: Long?, now: State<Long>,
                                       modifier: Modifier) {
    // Used by SessionRows to format both the duration and the data sizes.
    val lang = currentLanguage
    val colors = Hx.colors
    // Falls back to the live stats' connection time when none is given.
    val started = connectedAtMillis ?: live?.connectedAtMillis
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HxSectionHeader(text(ReportCopy.session))
        // The rows read now.value, so the connected-for duration updates on each tick.
        HxRowGroup(testTag = "report_session") { SessionRows(started, live, lang, now, colors) }
    }
}

@Composable
private fun RouteSection(location: LocationSummary, modifier: Modifier) {
    // Only shown when the caller has a location; this section has no empty state of its own.
    val colors = Hx.colors
    Column(modifier = modifier) {
        HxSectionHeader(text(ReportCopy.route))
        HxCard(
            modifier = Modifier.fillMaxWidth(),
            testTag = "report_route",
        ) {
            routeCardContent(location, colors)
        }
    }
}

@Composable
private fun EventsSection(
    state: ConnectionReportUiState,
    now: State<Long>,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        HxSectionHeader(text(ReportCopy.events))
        // With no events, a single card holding the empty message replaces the row group, keeping
        // a distinct test tag for that case.
        if (state.events.isEmpty()) {
            HxCard(
                modifier = Modifier.fillMaxWidth(),
                testTag = "report_events_empty",
            ) {
                // The message is drawn inside the card's column scope.
                ComposableSingletonsConnectionReportScreen.eventsEmptyText(this)
            }
        } else {
            HxRowGroup(testTag = "report_events") {
                // The rows are handed the clock so each event's time can be shown relative to it.
                eventsRowContent(state, now)
            }
        }
    }
}

@Composable
private fun FooterSection(actions: ConnectionReportActions, modifier: Modifier) {
    // The top padding separates the footer group from the events section above it.
    HxRowGroup(
        modifier = modifier.padding(top = HxSpace.sm),
    ) {
        footerContent(actions)
    }
}

/**
 * Content of the summary card: status pill with the connection timer, the
 * title and sentence, and the live numbers when they are available.
 */
@Composable
private fun ColumnScope.summaryCardContent(
    copy: ConnectionCopyEntry,
    colors: HxColors,
    live: LiveStats?,
    state: ConnectionReportUiState,
    now: State<Long>,
    lang: AppLanguage,
) {
    // The pill sits at the start and the timer at the end; the weighted spacer takes all the width
    // between them.
    Row(verticalAlignment = Alignment.CenterVertically) {
        HxStatusPill(text(copy.statusWord), state.status.tone, pulsing = true)
        Spacer(Modifier.weight(1f))
        // Unlike the screen's ticker, this uses only the status's own start instant, with no
        // live-stats fallback. If the status has none, no timer is drawn even while the clock
        // ticks.
        state.status.connectedAtMillis?.let { since ->
            // Elapsed time since connecting, never negative.
            val elapsed = (now.value - since).coerceAtLeast(0L)
            // Formatted once and reused for both the visible text and the spoken description, so
            // they always match.
            val shown = HxFormat.duration(elapsed, lang)
            // The tnum font feature gives digits equal widths, so the timer does not shift
            // sideways as it ticks.
            Text(
                HxFormat.ltr(shown),
                color = colors.textStrong,
                style = Hx.type.titleLarge.copy(fontFeatureSettings = "tnum"),
                modifier = Modifier
                    .testTag("report_timer")
                    .clearAndSetSemantics { summaryTimerSemantics(shown, lang, this) },
            )
        }
    }
    Text(
        text(copy.title),
        color = colors.textStrong,
        style = Hx.type.headline,
        modifier = Modifier.padding(top = HxSpace.md),
    )
    Text(text(copy.sentence), color = colors.textMuted, style = Hx.type.body)

    // Live numbers and their divider appear only when live stats exist; otherwise the card ends
    // with the sentence.
    live?.let {
        HxDivider(modifier = Modifier.padding(vertical = HxSpace.md))
        LiveNumbers(it)
    }
}

/**
 * Content of the exit section for the stage being shown, rendered by
 * AnimatedContent.
 */
@Composable
private fun AnimatedContentScope.exitStageContent(
    exit: ExitProof?,
    state: ConnectionReportUiState,
    now: State<Long>,
    actions: ConnectionReportActions,
    shown: ExitStage,
) {
    when {
        shown == ExitStage.Verified && exit != null -> {
            VerifiedExitCard(exit, state, now, actions)
        }

        shown == ExitStage.Restoring -> RestoringExitCard()

        else -> PendingExitCard(state, actions)
    }
}

/**
 * Transition between exit stages, taken from the shared motion policy.
 */
private fun AnimatedContentTransitionScope<*>.exitSectionTransition(policy: MotionPolicy): ContentTransform =
    VeldarioMotion.statusSwap(policy)

@Composable
private fun ColumnScope.restoringExitCardContent(colors: HxColors) {
    // Plain title and sentence, with no timestamps or button, so nothing here depends on the
    // clock.
    Text(text(ReportCopy.exitRestoring), color = colors.textStrong, style = Hx.type.title)
    Text(
        text(ReportCopy.exitRestoringSentence),
        color = colors.textMuted,
        style = Hx.type.bodySmall,
    )
}

private fun summaryTimerSemantics(
    shown: String,
    lang: AppLanguage,
    receiver: SemanticsPropertyReceiver,
) {
    // Polite means accessibility services announce a change after current speech instead of
    // cutting it off, on each tick that changes the shown text.
    receiver.liveRegion = LiveRegionMode.Polite
    // The shown duration is appended after the localized label and a colon, for example
    // "<connected-for label>: 05:12".
    receiver.contentDescription = "${ReportCopy.connectedFor.resolve(lang)}: $shown"
}

/**
 * Content of the pending exit card: a title, an explanatory sentence and a
 * right-aligned check-again button.
 */
@Composable
private fun ColumnScope.PendingExitContent(
    colors: HxColors,
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
) {
    // The title and sentence come from fixed copy, so this card looks the same until the stage
    // changes.
    Text(
        text = text(ReportCopy.exitPending),
        color = colors.textStrong,
        style = Hx.type.title,
    )
    Text(
        text = text(ReportCopy.exitPendingSentence),
        color = colors.textMuted,
        style = Hx.type.bodySmall,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.sm),
        horizontalArrangement = Arrangement.End,
    ) {
        CheckAgainButton(checking = state.checking, onClick = actions.onCheckAgain)
    }
}

/**
 * Shows the peak download speed of the throughput samples, only when there is a peak above zero.
 */
@Composable
private fun RowScope.LiveSpeedPeak(
    state: ConnectionReportUiState,
    lang: AppLanguage,
    colors: HxColors,
) {
    // The maximum is taken over download rates only; upload never counts toward the peak. An empty
    // list gives null.
    val peakDown = state.throughput.maxOfOrNull { it.downBytesPerSecond }
    // A zero peak is hidden like a missing one. For example, samples with down rates 0, 0, 0 show
    // no peak caption.
    if (peakDown != null && peakDown > 0L) {
        Text(
            text = text(ReportCopy.peak.with("speed" to HxFormat.speed(peakDown, lang))),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
    }
}

// Content of the live speed card and of the session row group of the connection
// report screen. The helpers it uses are declared elsewhere in the file:
//   private fun Legend(ink: Color, label: String, value: String?)
//   private fun StreamingTierTag(tier: StreamingTier, modifier: Modifier = Modifier)
@Composable
private fun LiveCardBody(
    state: ConnectionReportUiState,
    latest: ThroughputSample?,
    lang: AppLanguage,
    colors: com.veldario.vpn.ui.design.HxColors,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(HxSpace.lg), verticalAlignment = Alignment.CenterVertically) {
        // Both legends read the same latest sample, so download and upload always come from one
        // reading.
        Legend(colors.accent, text(ReportCopy.download), latest?.let { HxFormat.speed(it.downBytesPerSecond, lang) })
        Legend(colors.iceSoft, text(ReportCopy.upload), latest?.let { HxFormat.speed(it.upBytesPerSecond, lang) })
    }
    // The chart gets the full sample list, while the legends above show only the final sample.
    ThroughputChart(state.throughput, Modifier.padding(top = HxSpace.md))
    // Placed last; it draws nothing when the tier has no label.
    StreamingTierTag(state.streamingTier, Modifier.padding(top = HxSpace.md))
}

/** Session rows: how long the tunnel has been up (only when the start time is known)
 *  and the data used in this session (only when at least one counter is known). */
@Composable
private fun ColumnScope.SessionRows(
    started: Long?,
    live: LiveStats?,
    lang: AppLanguage,
    now: State<Long>,
    colors: HxColors,
) {
    // With no known start, the duration row is omitted entirely rather than shown as zero.
    if (started != null) {
        HxListRow(
            text(ReportCopy.connectedFor),
            leadingIcon = HxIcons.timer,
            trailing = {
                Text(
                    HxFormat.ltr(HxFormat.duration((now.value - started).coerceAtLeast(0L), lang)),
                    color = colors.textStrong,
                    style = Hx.type.numeric,
                )
            },
        )
    }
    // Either counter can be unknown on its own; both come from the live stats and are null when
    // there are none.
    val down = live?.sessionDownloadedBytes
    val up = live?.sessionUploadedBytes
    // The row appears if either counter is known. A missing counter is formatted as zero, for
    // example down = 5 000 000 and up = null show the upload as a zero size.
    if (down != null || up != null) {
        // The divider is drawn only when the duration row above exists, so a lone data row has no
        // leading divider.
        if (started != null) {
            HxDivider(startInset = HxSize.leadingTile + HxSpace.xl)
        }
        HxListRow(
            text(ReportCopy.used),
            subtitle = text(
                ReportCopy.usedValue.with(
                    "down" to HxFormat.dataSize(down ?: 0L, lang),
                    "up" to HxFormat.dataSize(up ?: 0L, lang),
                ),
            ),
            leadingIcon = HxIcons.download,
        )
    }
}

@Composable
private fun ColumnScope.routeCardContent(location: LocationSummary, colors: HxColors) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        HxFlag(countryCode = location.countryCode, size = HxSize.leadingTile)
        Column(modifier = Modifier.weight(1f)) {
            Text(text(location.countryName), color = colors.textStrong, style = Hx.type.title)
            Text(
                text(location.lane.label),
                color = colors.textMuted,
                style = Hx.type.bodySmall,
            )
            // The server label is optional and only shown when present.
            if (location.serverLabel.isNotBlank()) {
                Text(
                    HxFormat.ltr(location.serverLabel),
                    color = colors.textFaint,
                    style = Hx.type.caption,
                    maxLines = 1,
                )
            }
        }
        // The tag text reflects automatic versus manual selection, while the VIP lane separately
        // adds the VIP icon and the gold style.
        HxTag(
            text = text(
                if (location.automatic) ReportCopy.routeAutomatic else ReportCopy.routeManual
            ),
            icon = if (location.lane == RouteLane.Vip) HxIcons.routeVip else null,
            gold = location.lane == RouteLane.Vip,
        )
    }
}

/**
 * The report's events, each rendered against the current time from now.
 */
@Composable
private fun ColumnScope.eventsRowContent(
    state: ConnectionReportUiState,
    now: State<Long>,
) {
    // Dividers go only between events; they use a fixed inset, unlike the tile-based inset used in
    // the other groups.
    state.events.forEachIndexed { index, event ->
        if (index > 0) {
            HxDivider(startInset = HxSpace.xxxl)
        }
        // now.value is read here, so this whole list recomposes on every tick while the clock
        // runs.
        EventRow(event, now.value)
    }
}

/**
 * The footer's help and details rows, each firing its action when tapped.
 */
@Composable
private fun ColumnScope.footerContent(
    actions: ConnectionReportActions,
) {
    // Both footer rows have chevrons and fire their actions directly; they look the same whether
    // or not a session is live.
    HxListRow(
        title = text(ReportCopy.help),
        subtitle = text(ReportCopy.helpSentence),
        leadingIcon = HxIcons.help,
        showChevron = true,
        onClick = actions.onOpenHelp,
        testTag = "report_help",
    )
    // Inset by the leading tile plus spacing so the divider starts under the row text, matching
    // the other row groups.
    HxDivider(startInset = HxSize.leadingTile + HxSpace.xl)
    HxListRow(
        title = text(ReportCopy.details),
        subtitle = text(ReportCopy.detailsSentence),
        leadingIcon = HxIcons.tune,
        showChevron = true,
        onClick = actions.onOpenDetails,
        testTag = "report_details",
    )
}
