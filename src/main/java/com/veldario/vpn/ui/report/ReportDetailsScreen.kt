/*
 * Builds the connection report screen, which shows the session, route, exit, performance, plan,
 * route checks and technical details. ReportDetailsScreen wraps everything in a titled screen with
 * a back action. It creates one clock state and one entrance animation state, then hands both down
 * to ReportDetailsContent. ReportDetailsContent chooses the sections from state.isLive and gives
 * each section the next entrance index. Sections that show elapsed or relative times read the
 * shared clock's value themselves, so each tick recomposes only the places that read it.
 */
package com.veldario.vpn.ui.report

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.connect.rememberTicker
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.ConnectionCopyEntry
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxDates
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.LocalAppLanguage
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.currentTimeZone
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxLinearProgress
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRollingText
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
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
import java.time.ZoneId

/**
 * Entry composable: titles the screen, wires the back action to actions.onBack and lays out the
 * report body inside the screen's column.
 */
@Composable
fun ReportDetailsScreen(
    state: ReportDetailsUiState,
    actions: ReportDetailsActions,
    modifier: Modifier = Modifier,
    technicalInitiallyExpanded: Boolean = false,
) {
    // One entrance state is shared by every section; the section's index in the entrance modifier
    // is what staggers them.
    val entrance = rememberEntrance(Hx.motion)
    // The same rise distance is passed to every section's entrance modifier.
    val rise = HxSpace.lg
    // A single clock for the whole screen, passed as State and not as a Long, so the session timer
    // and the relative texts read the same value and only their readers recompose on each tick.
    val now = rememberTicker(periodMillis = 1_000L)
    HxScreen(
        title = text(ReportDetailsCopy.title),
        testTag = "screen_report_details",
        modifier = modifier,
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
    ) {
        ReportDetailsContent(
            state = state,
            now = now,
            entrance = entrance,
            rise = rise,
            actions = actions,
            technicalInitiallyExpanded = technicalInitiallyExpanded,
        )
    }
}

/**
 * Live-session card: a section header above a raised card whose body is SessionCardContent.
 */
@Composable
private fun SessionCard(
    state: ReportDetailsUiState,
    now: State<Long>,
    modifier: Modifier,
) {
    // Language, colours, status copy and live stats are read here once and passed down, so
    // SessionCardContent needs no composition locals of its own.
    val lang = currentLanguage
    val colors = Hx.colors
    val copy = ConnectionCopy.of(state.status)
    val live = state.live
    Column(modifier = modifier) {
        HxSectionHeader(text(ReportDetailsCopy.session))
        HxCard(
            modifier = Modifier.fillMaxWidth(),
            level = HxLevel.High,
            testTag = "details_session",
        ) {
            SessionCardContent(copy, state, colors, now, lang, live)
        }
    }
}

// Card shown when there is no connection: an icon well beside a title and a sentence,
// followed by a button that opens the connect screen. While a connection is in progress
// it shows the connection's own copy in the working colours instead.
@Composable
private fun NotConnectedCard(
    state: ReportDetailsUiState,
    actions: ReportDetailsActions,
    modifier: Modifier,
) {
    val colors = Hx.colors
    val copy = ConnectionCopy.of(state.status)
    // This one flag drives the icon tint, the well background and which title and sentence appear.
    val busy = state.status.state.isBusy
    Column(modifier = modifier) {
        HxSectionHeader(text(ReportDetailsCopy.session))
        HxCard(
            modifier = Modifier.fillMaxWidth(),
            testTag = "details_not_connected",
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HxIconWell(
                    icon = HxIcons.gate,
                    tint = if (busy) colors.working else colors.accent,
                    background = if (busy) colors.workingSoft else colors.accentSoft,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = (if (busy) copy.title else ReportDetailsCopy.notConnectedTitle).text(),
                        style = Hx.type.title,
                        color = colors.textStrong,
                    )
                    Text(
                        text = (if (busy) copy.sentence else ReportDetailsCopy.notConnectedSentence).text(),
                        style = Hx.type.bodySmall,
                        color = colors.textMuted,
                    )
                }
            }
            // The connect button is shown in both the idle and the busy state.
            HxButton(
                text = ReportDetailsCopy.goToConnect.text(),
                onClick = actions.onOpenConnect,
                modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md),
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.connect,
                testTag = "details_go_to_connect",
            )
        }
    }
}

/**
 * Route card for the chosen location. ReportDetailsContent only calls it when state.location is
 * not null.
 */
@Composable
private fun RouteSection(location: LocationSummary, modifier: Modifier = Modifier) {
    val colors = Hx.colors
    Column(modifier) {
        HxSectionHeader(text(ReportDetailsCopy.route))
        HxCard(Modifier.fillMaxWidth(), testTag = "details_route") {
            RouteSectionContent(location, colors)
        }
    }
}

/**
 * The exit block: the confirmed exit is shown only in the verified state, otherwise the checking
 * card.
 */
@Composable
private fun ExitSection(
    state: ReportDetailsUiState,
    now: State<Long>,
    modifier: Modifier = Modifier,
) {
    // Motion policy is read outside AnimatedContent because the transition lambda is not
    // composable.
    val policy = Hx.motion
    Column(modifier) {
        HxSectionHeader(text(ReportDetailsCopy.exit))

        // A non-null exit that is not yet verified still maps to null, so the checking card shows
        // until exitVerified turns true.
        val exit = if (state.exitVerified) state.exit else null
        // contentKey collapses the exit to a Boolean. A new verified exit, for example one with a
        // later verifiedAtMillis, updates the card in place with no swap animation, and only null
        // to non-null changes run the transition.
        AnimatedContent(
            targetState = exit,
            transitionSpec = { exitTransform(policy) },
            label = "detailsExit",
            contentKey = { exitKey(it) },
        ) { verified ->
            ExitContent(now, verified)
        }
    }
}

/**
 * Pending exit card in the working tone, with its body in CheckingExitCardContent.
 */
@Composable
private fun CheckingExitCard() {
    val c = Hx.colors
    HxToneCard(
        tone = HxTone.Working,
        modifier = Modifier.fillMaxWidth(),
        testTag = "details_exit_pending",
    ) {
        CheckingExitCardContent(c)
    }
}

/**
 * Shared trailing value for the ping and speed rows, and for the session traffic metrics that
 * receive value and numeric.
 */
@Composable
private fun LiveValue(value: String?, numeric: Double?) {
    // A null value means no measurement yet, so a faint one-line placeholder stands in for the
    // number.
    if (value == null) {
        Text(
            text(ReportDetailsCopy.measuring),
            style = Hx.type.bodySmall,
            color = Hx.colors.textFaint,
            maxLines = 1,
        )
    } else {
        // The formatted text and its raw number go to the rolling text together. Callers derive
        // both from the same source, so they are null or non-null together.
        HxRollingText(
            text = value,
            numericValue = numeric,
            style = Hx.type.numeric,
            color = Hx.colors.textStrong,
        )
    }
}

@Composable
private fun PlanSection(plan: PlanUsage, modifier: Modifier) {
    val lang = currentLanguage
    val zone = currentTimeZone
    val colors = Hx.colors
    // Used bytes are formatted once here because PlanSectionContent puts them into several
    // strings.
    val used = HxFormat.dataSize(plan.usedBytes, lang)
    Column(modifier) {
        HxSectionHeader(text(ReportDetailsCopy.plan))
        HxCard(Modifier.fillMaxWidth(), testTag = "details_plan") {
            PlanSectionContent(colors, plan, lang, used, zone)
        }
    }
}

// Alert when out of data, caution from 85% usage, otherwise verified.
private fun PlanUsage.dataTone(): HxTone =
    if (outOfData) {
        HxTone.Alert
    } else if ((usedFraction ?: 0f) >= 0.85f) {
        HxTone.Caution
    } else {
        HxTone.Verified
    }

@Composable
private fun RouteChecksSection(checks: List<RouteCheckEntry>, now: State<Long>, modifier: Modifier) {
    Column(modifier) {
        HxSectionHeader(text(ReportDetailsCopy.checks))
        // An empty list gets a single card with the empty-state text in place of the row group,
        // under its own test tag.
        if (checks.isEmpty()) {
            HxCard(Modifier.fillMaxWidth(), testTag = "details_checks_empty") {
                ComposableSingletonsReportDetailsScreen.checksEmptyText(this)
            }
        } else {
            HxRowGroup(testTag = "details_checks") {
                RouteChecksContent(checks, now)
            }
        }
    }
}

/**
 * Body of the report screen. Each section gets the next entrance index, so the sections
 * appear one after another.
 */
@Composable
private fun ColumnScope.ReportDetailsContent(
    state: ReportDetailsUiState,
    now: State<Long>,
    entrance: State<Float>,
    rise: Dp,
    actions: ReportDetailsActions,
    technicalInitiallyExpanded: Boolean,
) {
    // Each call after a section takes the next index, so skipped sections leave no gaps. For a
    // live session with a location and a plan, the indices run session 0, route 1, exit 2,
    // performance 3, plan 4, checks 5, technical 6. When not live and with no plan, they run
    // not-connected 0, checks 1, technical 2.
    var section = 0
    if (state.isLive) {
        SessionCard(state, now, Modifier.entrance(entrance, section++, rise))
        state.location?.let {
            RouteSection(it, Modifier.entrance(entrance, section++, rise))
        }
        ExitSection(state, now, Modifier.entrance(entrance, section++, rise))
        PerformanceSection(state.live, Modifier.entrance(entrance, section++, rise))
    } else {
        NotConnectedCard(state, actions, Modifier.entrance(entrance, section++, rise))
    }
    // The plan section appears in both the live and the idle layout whenever a plan is present.
    state.plan?.let {
        PlanSection(it, Modifier.entrance(entrance, section++, rise))
    }
    RouteChecksSection(state.checks, now, Modifier.entrance(entrance, section++, rise))
    // The technical card is last, so it uses section without incrementing. Its top padding is
    // applied before the entrance modifier.
    TechnicalCard(state.technical, technicalInitiallyExpanded, Modifier.padding(top = HxSpace.sm).entrance(entrance, section, rise))
}

/** Replaces the session timer's semantics with a spoken description of the shown time. */
private fun SemanticsPropertyReceiver.timerSemantics(shown: String, lang: AppLanguage) {
    // The shown time is filled into the timer description template under the "time" key, then
    // resolved in the given language.
    contentDescription = ReportDetailsCopy.timerDescription.with("time" to shown).resolve(lang)
}

@Composable
private fun ColumnScope.SessionCardContent(
    copy: ConnectionCopyEntry,
    state: ReportDetailsUiState,
    colors: HxColors,
    nowMillis: State<Long>,
    lang: AppLanguage,
    live: LiveStats?,
) {
    // Status row: pill + live elapsed timer.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The status pill always pulses on this card, whatever the tone.
        HxStatusPill(text = copy.statusWord.text(), tone = state.status.tone, pulsing = true)
        Spacer(Modifier.weight(1f))
        // With no connection start time, the timer column is left out and the row holds only the
        // pill.
        state.connectedAtMillis?.let { connectedAt ->
            Column(horizontalAlignment = Alignment.End) {
                Text(ReportDetailsCopy.connectedFor.text(), style = Hx.type.caption, color = colors.textMuted)
                // Reading nowMillis.value here re-runs this block on every tick. The difference is
                // clamped, so if connectedAt is ahead of the clock (now 10_000, connectedAt
                // 12_000, difference -2_000) the timer shows a zero duration.
                val shown = HxFormat.duration((nowMillis.value - connectedAt).coerceAtLeast(0L), lang)
                // The "tnum" font feature gives every digit the same width, so the timer does not
                // jitter as it counts. The ltr wrap keeps the time in order in right-to-left
                // languages.
                Text(
                    HxFormat.ltr(shown),
                    style = Hx.type.titleLarge.copy(fontFeatureSettings = "tnum"),
                    color = colors.textStrong,
                    modifier = Modifier
                        .testTag("details_timer")
                        // Screen readers get a spoken description instead of the raw timer text.
                        .clearAndSetSemantics { timerSemantics(shown, lang) },
                )
            }
        }
    }
    HxDivider(Modifier.padding(vertical = HxSpace.md))

    // Traffic (down / up) for this session.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // If live stats or the byte count are null, both value and numeric are null and the metric
        // shows its measuring state.
        DetailsMetric(
            icon = HxIcons.down, iconTint = colors.accent,
            label = ReportDetailsCopy.downloaded.text(),
            value = live?.sessionDownloadedBytes?.let { HxFormat.dataSize(it, lang) },
            numeric = live?.sessionDownloadedBytes?.toDouble(),
            testTag = "details_session_down",
        )
        DetailsMetric(
            icon = HxIcons.up, iconTint = colors.iceSoft,
            label = ReportDetailsCopy.uploaded.text(),
            value = live?.sessionUploadedBytes?.let { HxFormat.dataSize(it, lang) },
            numeric = live?.sessionUploadedBytes?.toDouble(),
            testTag = "details_session_up",
        )
    }
}

@Composable
private fun ColumnScope.RouteSectionContent(location: LocationSummary, colors: HxColors) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.md)) {
    HxFlag(countryCode = location.countryCode, size = HxSize.leadingTile)
    Column(Modifier.weight(1f)) {
      Text(text(location.countryName), color = colors.textStrong, style = Hx.type.title)
      Text(text(location.lane.label), color = colors.textMuted, style = Hx.type.bodySmall)
    }
    // The tag reads automatic or manual depending on location.automatic. Only the Vip lane adds
    // the VIP icon and gold styling.
    HxTag(
      text = text(if (location.automatic) ReportDetailsCopy.routeAutomatic else ReportDetailsCopy.routeManual),
      icon = if (location.lane == RouteLane.Vip) HxIcons.routeVip else null,
      gold = location.lane == RouteLane.Vip,
    )
  }
}

/**
 * Delegates the exit swap to the shared status-swap transform under the motion policy captured in
 * ExitSection.
 */
private fun AnimatedContentTransitionScope<ExitProof?>.exitTransform(policy: MotionPolicy): ContentTransform =
  VeldarioMotion.statusSwap(policy)

// Animate only when the exit switches between checking and verified.
private fun exitKey(exit: ExitProof?) = exit != null

/**
 * Fills the exit description template with the masked address, wrapped for left-to-right display,
 * in the given language.
 */
private fun SemanticsPropertyReceiver.exitDescription(exit: ExitProof, lang: AppLanguage) {
  contentDescription = ReportDetailsCopy.exitIp.with("ip" to HxFormat.ltr(exit.maskedIp)).resolve(lang)
}

@Composable
private fun AnimatedContentScope.ExitContent(now: State<Long>, exit: ExitProof?) {
  // A null exit means not yet verified, so it selects the checking card.
  if (exit != null) VerifiedExitCard(exit, now) else CheckingExitCard()
}

// =============================================================================
// Details section.
// =============================================================================

@Composable
private fun VerifiedExitCard(exit: ExitProof, now: State<Long>) {
    val colors = Hx.colors
    // Language comes from LocalAppLanguage here, where other sections use currentLanguage.
    val lang = LocalAppLanguage.current
    HxToneCard(HxTone.Verified, Modifier.fillMaxWidth(), testTag = "details_exit") {
        Text(
            text(ReportDetailsCopy.exitVerified),
            color = colors.verified,
            style = Hx.type.caption,
        )
        Row(
            modifier = Modifier.padding(top = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxFlag(exit.countryCode, size = HxSize.leadingTile)
            Column(Modifier.weight(1f)) {
                Text(
                    text(exit.countryName),
                    color = colors.textStrong,
                    style = Hx.type.title,
                )
                // The masked address is only shown when the exit reported one.
                if (exit.maskedIp.isNotBlank()) {
                    Text(
                        HxFormat.ltr(exit.maskedIp),
                        modifier = Modifier.semantics {
                            // Screen readers get the plain masked address, without the ltr
                            // wrapping that the visible text carries.
                            contentDescription = exit.maskedIp
                        },
                        color = colors.text,
                        style = Hx.type.numeric,
                    )
                }
            }
        }
        // The age is recomputed from the shared clock on each tick. For example, with now 65_000
        // and verifiedAtMillis 5_000, a value of 60_000 ms goes to HxFormat.relative.
        Text(
            text(
                ReportDetailsCopy.verifiedAgo.with(
                    "time" to HxFormat.relative(now.value - exit.verifiedAtMillis, lang)
                )
            ),
            modifier = Modifier.padding(top = HxSpace.sm),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
    }
}

// Content of the card shown while the exit node is being checked.
@Composable
private fun ColumnScope.CheckingExitCardContent(colors: HxColors) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
        // The working-tone dot matches the Working tone of the card around it.
        HxStatusDot(HxTone.Working)
        Text(text(ReportDetailsCopy.exitChecking), style = Hx.type.title, color = colors.textStrong)
    }
    Text(
        text(ReportDetailsCopy.exitCheckingSentence),
        style = Hx.type.bodySmall,
        color = colors.textMuted,
    )
}

// Empty semantics block for the performance section.
private fun SemanticsPropertyReceiver.performanceSemantics() {}

@Composable
private fun PerformanceIcon(colors: HxColors, grade: LatencyGrade) {
    // The icon well's tint and background both follow the latency grade's tone.
    HxIconWell(icon = HxIcons.speed, tint = colors.tone(grade.tone), background = colors.toneSoft(grade.tone))
}

@Composable
private fun RowScope.PerformanceRow(ping: Long?, grade: LatencyGrade, language: AppLanguage) {
    Column(verticalArrangement = Arrangement.spacedBy(HxSpace.xxs), horizontalAlignment = Alignment.End) {
        // A null ping shows the measuring placeholder. The grade tag below appears only once a
        // ping exists.
        LiveValue(ping?.let { HxFormat.latency(it, language) }, numeric = ping?.toDouble())
        if (ping != null) {
            HxTag(text = text(grade.word), tone = grade.tone)
        }
    }
}

@Composable
private fun PerformanceSection(live: LiveStats?, modifier: Modifier = Modifier) {
    val colors = Hx.colors
    val lang = LocalAppLanguage.current
    val ping = live?.pingMillis
    // The grade is computed even when ping is null, because the leading icon needs a tone in every
    // state.
    val grade = LatencyGrade.of(ping)

    HxRowGroup(modifier = modifier) {
        // Merging descendants makes accessibility services read the title, sentence and value of
        // the ping row as one node.
        HxListRow(
            text(ReportDetailsCopy.ping),
            Modifier.semantics(mergeDescendants = true) { performanceSemantics() },
            text(ReportDetailsCopy.pingSentence),
            leading = { PerformanceIcon(colors, grade) },
            trailing = { PerformanceRow(ping, grade, lang) },
            testTag = "details_ping",
        )
        // Indent the divider past the leading icon tile.
        HxDivider(startInset = HxSize.leadingTile + HxSpace.xl)
        // The download and upload rows reuse the accent and ice colours of the session traffic
        // metrics.
        SpeedRow(
            HxIcons.down,
            text(ReportDetailsCopy.downloadSpeed),
            live?.downloadBytesPerSecond,
            colors.accent,
            "details_download_speed",
        )
        HxDivider(startInset = HxSize.leadingTile + HxSpace.xl)
        SpeedRow(
            HxIcons.up,
            text(ReportDetailsCopy.uploadSpeed),
            live?.uploadBytesPerSecond,
            colors.iceSoft,
            "details_upload_speed",
        )
    }
}

@Composable
private fun SpeedRow(icon: ImageVector, title: String, bytesPerSecond: Long?, ink: Color, tag: String) {
    val lang = LocalAppLanguage.current
    HxListRow(
        title,
        Modifier.semantics(mergeDescendants = true) { },
        leading = { HxIconWell(icon, tint = ink) },
        trailing = {
            LiveValue(
                bytesPerSecond?.let { HxFormat.speed(it, lang) },
                bytesPerSecond?.toDouble(),
            )
        },
        testTag = tag,
    )
}

// Content of the plan usage card and of the route checks row group, written as functions.

/** Card body of the plan section: data usage, then time left on the plan. */
@Composable
private fun ColumnScope.PlanSectionContent(
    colors: HxColors,
    plan: PlanUsage,
    lang: AppLanguage,
    used: String,
    zone: ZoneId,
) {
    // The caption is shown in both the metered and the unlimited layout.
    Text(text(ReportDetailsCopy.dataUsed), color = colors.textMuted, style = Hx.type.caption)
    val limit = plan.limitBytes
    val fraction = plan.usedFraction
    // Both values must be present for the metered layout. With a limit but a null fraction, the
    // card falls through to the unlimited text.
    if (limit != null && fraction != null) {
        val limitText = HxFormat.dataSize(limit, lang)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text(ReportDetailsCopy.usedOf.with("used" to used, "limit" to limitText)),
                modifier = Modifier.weight(1f),
                color = colors.textStrong,
                style = Hx.type.title,
            )
            // The percentage is coloured by the same tone rules as dataTone.
            Text(
                HxFormat.percent(fraction.toDouble(), lang),
                color = colors.tone(plan.dataTone()),
                style = Hx.type.label,
            )
        }
        // The bar never shows the verified tone; a healthy plan uses the working tone.
        val barTone = if (plan.dataTone() == HxTone.Verified) HxTone.Working else plan.dataTone()
        // The bar gets the same used and limit figures as the headline text, in an accessible
        // description.
        HxLinearProgress(
            fraction,
            Modifier.padding(vertical = HxSpace.sm).testTag("details_plan_bar"),
            barTone,
            contentDescription = text(
                ReportDetailsCopy.usageDescription.with("used" to used, "limit" to limitText)
            ),
        )
        Text(
            text(
                if (plan.outOfData) {
                    ReportDetailsCopy.noDataLeft
                } else {
                    // A null leftBytes is formatted as zero bytes.
                    ReportDetailsCopy.dataLeft.with("left" to HxFormat.dataSize(plan.leftBytes ?: 0L, lang))
                }
            ),
            color = if (plan.outOfData) colors.alert else colors.textMuted,
            style = Hx.type.bodySmall,
        )
    } else {
        // Unlimited or unknown-limit plans show only the total used so far, with no bar or
        // percentage.
        Text(
            text(ReportDetailsCopy.dataUnlimited),
            modifier = Modifier.padding(top = HxSpace.xxs),
            color = colors.textStrong,
            style = Hx.type.title,
        )
        Text(
            text(ReportDetailsCopy.usedSoFar.with("used" to used)),
            color = colors.textMuted,
            style = Hx.type.bodySmall,
        )
    }
    HxDivider(Modifier.padding(vertical = HxSpace.md))
    Text(text(ReportDetailsCopy.timeLeft), color = colors.textMuted, style = Hx.type.caption)
    Text(
        text(plan.timeLeft),
        modifier = Modifier.padding(top = HxSpace.xxs),
        color = when {
            plan.expired -> colors.alert
            plan.expiringSoon -> colors.caution
            else -> colors.textStrong
        },
        style = Hx.type.title,
    )
    val ends = plan.endsAtMillis
    Text(
        when {
            ends == null -> text(ReportDetailsCopy.noEndDate)
            plan.expired -> text(ReportDetailsCopy.endedOn.with("date" to HxDates.date(ends, lang, zone)))
            else -> text(ReportDetailsCopy.validUntil.with("date" to HxDates.date(ends, lang, zone)))
        },
        color = colors.textMuted,
        style = Hx.type.bodySmall,
    )
}

/** Row group body of the route checks section: the first six checks, divided by indented lines. */
@Composable
private fun ColumnScope.RouteChecksContent(checks: List<RouteCheckEntry>, now: State<Long>) {
    // A divider goes before every row except the first. Each row gets a test tag built from its
    // index within the capped list.
    checks.take(ReportDetailsUiState.MAX_CHECKS).forEachIndexed { index, check ->
        if (index > 0) {
            HxDivider(startInset = HxSpace.xxxl)
        }
        // Reading now.value here makes the whole list recompose on each tick. Each row receives a
        // plain timestamp, not the State.
        RouteCheckRow(check, now.value, ReportDetailsTags.check(index))
    }
}
