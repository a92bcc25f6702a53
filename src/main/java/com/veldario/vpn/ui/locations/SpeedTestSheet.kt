/*
 * Draws a bottom sheet that runs a ping or download speed test across locations and shows the
 * results for each country. SpeedTestContent reads a SpeedTestSheetState and sends every tap back
 * through SpeedTestSheetActions. The progress value chooses one of three stages, Idle, Running or
 * Done. That choice drives both the animated body in SpeedTestStage and the buttons beneath it.
 * Running and Done both list countries through CountryList and countryListItems, where each
 * SpeedCountryRow animates between its row states and ResultCell formats the measured speed and
 * latency. Banners above the body block testing while it is not allowed, or warn about metered
 * data.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBannerAction
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.LocalHxSheetClose
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.Stroke
import com.veldario.vpn.ui.design.HxSize
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.design.HxLinearProgress
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxRowGroup
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.HxStatusDot
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.MotionPolicy
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.key
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import com.veldario.vpn.ui.design.HxDivider

/**
 * Puts the content inside the design system's bottom sheet; dismissing the sheet is reported
 * through actions.onDismiss, and the tag lets UI tests find the sheet.
 */
@Composable
fun SpeedTestSheet(state: SpeedTestSheetState, actions: SpeedTestSheetActions) {
    HxBottomSheet(
        onDismiss = actions.onDismiss,
        title = text(LocationsCopy.speedTest),
        testTag = "sheet_speed_test",
    ) {
        SpeedTestContent(state, actions)
    }
}

/**
 * Emits in order a subtitle, at most one banner, the animated stage and then the buttons for the
 * current stage, so the enclosing sheet content decides how these children are arranged.
 */
@Composable
fun SpeedTestContent(state: SpeedTestSheetState, actions: SpeedTestSheetActions) {
    val colors = Hx.colors
    // The sheet's close function, taken from the composition local; it takes a block, and the
    // connect button below passes its connect call in that block.
    val close = LocalHxSheetClose.current
    val progress = state.progress
    Text(
        text(LocationsCopy.speedTestSub),
        color = colors.textMuted,
        style = Hx.type.body,
    )

    // The blocked banner comes first, so the metered warning never shows while testing is blocked,
    // and the blocked banner's only action is to disconnect.
    if (!state.allowed) {
        HxBanner(
            title = text(LocationsCopy.speedTestBlocked),
            message = text(LocationsCopy.speedTestBlockedSub),
            tone = HxTone.Caution,
            icon = HxIcons.lock,
            primary = HxBannerAction(
                text(LocationsCopy.disconnect),
                actions.onDisconnect,
                "speed_test_disconnect",
            ),
            testTag = "speed_test_blocked",
        )
    } else if (state.metered && progress !is SpeedTestUi.Done) {
        // Warn about metered data until a result is in.
        HxBanner(
            title = text(LocationsCopy.meteredTitle),
            message = text(LocationsCopy.meteredSub),
            tone = HxTone.Caution,
            icon = HxIcons.download,
            testTag = "speed_test_metered",
        )
    }

    // The motion policy is read during composition so that the transitionSpec lambda, which is not
    // composable, can use it.
    val policy = Hx.motion
    // contentKey is the Java class, so a Running update that only changes the fraction, for
    // example from 0.3 to 0.6, keeps the same key and does not replay the swap; only a move
    // between Idle, Running and Done animates.
    AnimatedContent(
        targetState = progress,
        transitionSpec = { statusSwapTransition(policy, this) },
        label = "speedTestStage",
        contentKey = { it::class.java },
    ) { stage ->
        SpeedTestStage(state, stage, policy)
    }

    // Running offers only a cancel button; Done offers connect-to-fastest plus another run; Idle
    // offers the two tests with their notes.
    when (progress) {
        is SpeedTestUi.Running ->
            HxButton(
                text(AppCopy.cancel), actions.onCancel,
                modifier = Modifier.fillMaxWidth(), style = HxButtonStyle.Outline,
                testTag = "speed_test_cancel",
            )

        is SpeedTestUi.Done -> {
            // The connect button needs a fastest location that has a subscription id, and testing
            // must be allowed; a fastest location without an id is still highlighted in the list
            // but gets no button.
            val fastest = state.fastest
            val fastestId = fastest?.bestSubscriptionId
            if (fastest != null && fastestId != null && state.allowed) {
                // A ping test names the lowest-latency location, a throughput test the fastest.
                val copy =
                    if (progress.ping) LocationsCopy.connectLowestPing else LocationsCopy.connectFastest
                HxButton(
                    text(copy.with("name" to fastest.name)),
                    onClick = remember(close, actions, fastestId) {
                        { close { actions.onConnectFastest(fastestId) } }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = HxIcons.connect,
                    testTag = "speed_test_fastest",
                )
            }
            // When a fastest location exists, the rerun buttons drop to Tonal so the connect
            // button stays the primary action; otherwise they stay Primary. The notes are hidden
            // after a run.
            TestChoices(
                state, actions,
                if (fastest != null) HxButtonStyle.Tonal else HxButtonStyle.Primary,
                notes = false,
            )
        }

        // Before any run, both tests show at full emphasis, with a note under each.
        SpeedTestUi.Idle -> TestChoices(state, actions, HxButtonStyle.Primary, notes = true)
    }
}

// Lays out the ping and real speed test buttons, plus the optional explanatory notes below them.
@Composable
private fun TestChoices(state: SpeedTestSheetState, actions: SpeedTestSheetActions, style: HxButtonStyle, notes: Boolean) {
    // Both buttons are disabled while testing is blocked or when there are no routes, as when
    // routeCount is 0.
    val enabled = state.allowed && state.routeCount > 0
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
        // IntrinsicSize.Min height together with fillMaxHeight on each button makes both as tall
        // as the taller one, so a label that wraps to two lines leaves them even.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.Top) {
            HxButton(LocationsCopy.pingTest.text(), actions.onPingTest, modifier = Modifier.weight(1f).fillMaxHeight(), style = style, size = HxButtonSize.Medium, leadingIcon = HxIcons.timer, enabled = enabled, testTag = "speed_test_ping")
            HxButton(LocationsCopy.realSpeedTest.text(), actions.onSpeedTest, modifier = Modifier.weight(1f).fillMaxHeight(), style = style, size = HxButtonSize.Medium, leadingIcon = HxIcons.speed, enabled = enabled, testTag = "speed_test_speed")
        }
        if (notes) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.Top) {
                // Each note gets weight 1f like the buttons above it, so each centred caption sits
                // under its own button, ping first.
                listOf(LocationsCopy.pingTestNote, LocationsCopy.realSpeedTestNote).forEach {
                    Text(it.text(), modifier = Modifier.weight(1f), color = Hx.colors.textMuted, textAlign = TextAlign.Center, style = Hx.type.caption)
                }
            }
        }
    }
}

@Composable
private fun IdleStage(state: SpeedTestSheetState) {
    val colors = Hx.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is the hero touch size plus extra spacing, leaving room for the rings around the
        // icon.
        Box(
            // Rings drawn behind the speed icon
            modifier = Modifier.size(HxSize.heroTouch + HxSpace.xxl).drawBehind {
                val c = center
                // The radius comes from the smaller side so the circles fit a box that is not
                // square; a 200 by 180 px box gives r = 90 and an inner ring of radius 58.5.
                val r = size.minDimension / 2f
                // Three layers: a faint accent disc filling the circle, a hairline outline at the
                // same radius, and a stronger accent ring at 65 percent of the radius.
                drawCircle(colors.accentText.copy(alpha = 0.10f), radius = r, center = c)
                drawCircle(colors.hairline, radius = r, center = c, style = Stroke(width = HxStroke.hairline))
                drawCircle(colors.accentText.copy(alpha = 0.35f), radius = r * 0.65f, center = c, style = Stroke(width = HxStroke.line))
            },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative: with a null contentDescription, accessibility services skip
            // it, and the scope text below carries the meaning.
            Icon(
                HxIcons.speed,
                contentDescription = null,
                modifier = Modifier.size(HxSize.iconLarge + HxSpace.sm),
                tint = colors.accentText,
            )
        }
        // The scope line, with the counts of routes and countries, appears only when there is at
        // least one route to test.
        if (state.routeCount > 0) {
            Text(
                text = LocationsCopy.speedTestScope.with(
                    "routes" to state.routeCount,
                    "countries" to state.countryCount,
                ).text(),
                style = Hx.type.bodyStrong,
                color = colors.text,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// Progress section of the speed test sheet, followed by the list of countries being tested.
@Composable
private fun RunningStage(progress: SpeedTestUi.Running, state: SpeedTestSheetState) {
    val colors = Hx.colors
    // The polite live region on this column lets screen readers announce the changing title and
    // percentage without interrupting speech already under way.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("speed_test_progress")
                .semantics { runningStageSemantics() },
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                runningTitle(progress).text(),
                modifier = Modifier.weight(1f),
                color = colors.textStrong,
                style = Hx.type.title,
            )
            // This text is empty while the run's fraction is null; see speedTestProgressText.
            Text(
                speedTestProgressText(progress),
                color = colors.accentText,
                style = Hx.type.numeric,
            )
        }
        // The bar gets the same nullable fraction, and the running title as its spoken
        // description.
        HxLinearProgress(
            progress = progress.fraction,
            contentDescription = runningTitle(progress).text(),
        )
    }
    // No fastestKey is passed during a run, so no row gets the winner wash or tag until results
    // are in.
    CountryList(countries = state.countries, fastestKey = null)
}

private fun SemanticsPropertyReceiver.runningStageSemantics() {
    liveRegion = LiveRegionMode.Polite
}

@Composable
private fun DoneStage(progress: SpeedTestUi.Done, state: SpeedTestSheetState) {
    val c = Hx.colors
    // Only rows in the Done state count as reachable; Waiting, Testing, Unreachable and NotReached
    // rows do not.
    val reachable = state.countries.count { it.state == SpeedRowState.Done }

    // Three outcomes: if every row failed, the message is shown; if some succeeded, a summary is
    // built, for example with reachable = 3 and total = 5; an empty list shows neither.
    if (reachable == 0 && state.countries.isNotEmpty()) {
        // No location responded: show a message instead of a list of failures.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = HxSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        ) {
            Icon(
                HxIcons.error, contentDescription = null, tint = c.alert,
                modifier = Modifier.size(HxSize.iconLarge),
            )
            Text(LocationsCopy.noneReachableTitle.text(), style = Hx.type.titleLarge, color = c.textStrong, textAlign = TextAlign.Center)
            Text(LocationsCopy.noneReachableSub.text(), style = Hx.type.body, color = c.textMuted, textAlign = TextAlign.Center)
        }
    } else if (state.countries.isNotEmpty()) {
        Text(
            LocationsCopy.doneSummary.with("reachable" to reachable, "total" to state.countries.size).text(),
            style = Hx.type.bodyStrong,
            color = c.text,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }

    // The timed-out note is checked apart from the reachability branch, so it can appear under
    // either outcome.
    if (progress.timedOut) {
        Text(LocationsCopy.timedOut.text(), style = Hx.type.bodySmall, color = c.caution)
    }

    // The highlight and tag follow the fastest location's key, and the tag's wording follows the
    // kind of test that ran.
    CountryList(countries = state.countries, fastestKey = state.fastest?.key, winner = if (progress.ping) LocationsCopy.lowestPing else LocationsCopy.fastest)
}

@Composable
private fun CountryList(
    countries: List<SpeedTestCountry>,
    fastestKey: String?,
    winner: Copy = LocationsCopy.fastest,
) {
    // Returns early so an empty result leaves no empty row group carrying the results test tag.
    if (countries.isEmpty()) return
    HxRowGroup(testTag = "speed_test_results") { countryListItems(countries, fastestKey, winner) }
}

/** Row for one speed-test country: its flag, name, winner tag and animated result. */
@Composable
private fun SpeedCountryRow(country: SpeedTestCountry, fastest: Boolean, winner: Copy) {
    val colors = Hx.colors
    val lang = currentLanguage
    val policy = Hx.motion
    // The wash fades to the verified tint when this row becomes the winner and back to transparent
    // otherwise, timed by the policy's light-shift spec.
    val wash by animateColorAsState(
        targetValue = if (fastest) colors.verifiedSoft else Color.Transparent,
        animationSpec = Hx.motion.spec(VeldarioMotion.lightShift(), true),
        label = "fastestWash",
    )
    // The background is applied before the padding, so the wash covers the whole row, padding
    // included.
    Row(
        Modifier
            .testTag(SpeedTestTags.row(country.countryCode))
            .fillMaxWidth()
            .defaultMinSize(minHeight = HxSize.row)
            .background(wash, HxShapes.control)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HxFlag(country.countryCode)
        Spacer(Modifier.width(HxSpace.md))
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name stays muted while the row is Waiting, and is kept to one ellipsized line so
            // the trailing result keeps its space.
            Text(
                country.name.text(), Modifier.weight(1f),
                color = if (country.state == SpeedRowState.Waiting) colors.textMuted else colors.textStrong,
                style = Hx.type.title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (fastest) {
                HxTag(winner.text(), icon = HxIcons.bolt, tone = HxTone.Verified)
            }
        }
        Spacer(Modifier.width(HxSpace.sm))
        // The trailing cell animates between row states with a fade plus a scale from 90 percent,
        // and SizeTransform(clip = false) keeps the scaling content from being cut off while the
        // bounds change; the policy's specs are cast because fadeIn and scaleIn accept only finite
        // specs.
        AnimatedContent(
            targetState = country.state,
            contentAlignment = Alignment.CenterEnd,
            modifier = Modifier,
            transitionSpec = {
                val spec = policy.spec(
                    spring<Float>(
                        dampingRatio = Spring.DampingRatioLowBouncy,
                        stiffness = Spring.StiffnessMediumLow,
                    ),
                    true,
                ) as FiniteAnimationSpec<Float>
                val scale = policy.spec(spring<Float>(Spring.DampingRatioLowBouncy, Spring.StiffnessMedium), true) as FiniteAnimationSpec<Float>
                val enter = fadeIn(spec) + scaleIn(scale, 0.9f)
                val exit = fadeOut(spec) + scaleOut(scale, 0.9f)
                enter togetherWith exit using SizeTransform(clip = false)
            },
            label = "speedRowState",
        ) { state ->
            speedRowContent(colors, country, lang, state)
        }
    }
}

/**
 * The trailing result for one country: the measured download speed, if any,
 * over its ping line.
 */
@Composable
private fun ResultCell(country: SpeedTestCountry) {
  val colors = Hx.colors
  val lang = currentLanguage
  // The grade is computed even when latency is null, but it is used only when a latency exists.
  val latency = country.latencyMs
  val grade = LatencyGrade.of(latency)
  Column(horizontalAlignment = Alignment.End) {
    // A speed of zero or less counts as no measurement. Kilobits per second become bytes per
    // second: times 1000, then divided by 8, with the Long literal making the product a Long. For
    // example, 8,000 kbps gives 1,000,000.
    val speed = country.downloadKbps?.takeIf { it > 0 }
    speed?.let { kbps ->
      Text(
        HxFormat.speed(kbps * 1_000L / 8, lang),
        color = colors.textStrong,
        style = Hx.type.numeric,
      )
    }
    // The ping line is left out only when a speed is shown and no latency
    // was measured; when it stands alone it takes the strong numeric style.
    if (latency != null || speed == null) {
      // Cases: with a speed and a latency of 40, the ping is a muted caption under the speed; with
      // no speed, the ping takes the strong numeric style; with neither, the reachable word
      // appears beside an idle dot.
      Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The dot takes the grade's tone when a latency was measured, and the idle tone otherwise.
        HxStatusDot(if (latency != null) grade.tone else HxTone.Idle)
        Text(
          latency?.let { HxFormat.latency(it, lang) } ?: text(LocationsCopy.rowReachable),
          color =
            if (speed == null) {
              colors.textStrong
            } else {
              colors.textMuted
            },
          style =
            if (speed == null) {
              Hx.type.numeric
            } else {
              Hx.type.caption
            },
        )
      }
    }
  }
}

/**
 * Matches the shape of a transitionSpec; the scope is ignored, so the swap depends only on the
 * motion policy.
 */
private fun statusSwapTransition(
    policy: MotionPolicy,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentTransitionScope<*>,
): ContentTransform = VeldarioMotion.statusSwap(policy)

/**
 * Per-country status content of a speed-test row. Text shows the state;
 * colour only reinforces it.
 */
@Composable
private fun AnimatedContentScope.speedRowContent(
    colors: HxColors,
    country: SpeedTestCountry,
    lang: AppLanguage,
    rowState: SpeedRowState,
) {
    // Each row state has its own content, and the enclosing AnimatedContent animates between them
    // when the state changes.
    when (rowState) {
        SpeedRowState.Waiting -> {
            Text(
                text = LocationsCopy.rowWaiting.text(),
                style = Hx.type.caption,
                color = colors.textFaint,
            )
        }
        SpeedRowState.Testing -> Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxStatusDot(HxTone.Working, pulsing = true)
            // The testing word is joined with a tested/total count formatted for the current
            // language; testedRoutes 2 and totalRoutes 5 give 2/5.
            Text(
                text = HxFormat.join(
                    listOf(
                        LocationsCopy.rowTesting.text(),
                        "${HxFormat.number(country.testedRoutes.toLong(), lang)}/" +
                            HxFormat.number(country.totalRoutes.toLong(), lang),
                    ),
                    lang,
                ),
                style = Hx.type.caption,
                color = colors.accentText,
            )
        }
        // Only Done shows measurements; every other state shows a word.
        SpeedRowState.Done -> ResultCell(country)
        SpeedRowState.Unreachable -> Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxStatusDot(HxTone.Alert) // alert marks a failed test
            // Uses the word belonging to LatencyGrade.Unreachable rather than separate row
            // wording.
            Text(
                text = LatencyGrade.Unreachable.word.text(),
                style = Hx.type.caption,
                color = colors.alert,
            )
        }
        // NotReached shares the faint styling of Waiting but has its own text.
        SpeedRowState.NotReached -> Text(
            text = LocationsCopy.rowNotReached.text(),
            style = Hx.type.caption,
            color = colors.textFaint,
        )
    }
}

@Composable
private fun SpeedTestStage(state: SpeedTestSheetState, stage: SpeedTestUi, policy: MotionPolicy) {
    // This inner AnimatedContent is keyed by the Kotlin class, so like the outer one it swaps only
    // when the stage type changes; each stage is laid out in a Column with medium spacing.
    AnimatedContent(
        targetState = stage,
        transitionSpec = { VeldarioMotion.statusSwap(policy) },
        contentKey = { it::class },
    ) { current ->
        Column(
            verticalArrangement = Arrangement.spacedBy(HxSpace.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Running and Done receive the current stage value for its fraction and flags; Idle
            // needs only the sheet state.
            when (current) {
                is SpeedTestUi.Running -> RunningStage(current, state)
                is SpeedTestUi.Done -> DoneStage(current, state)
                SpeedTestUi.Idle -> IdleStage(state)
            }
        }
    }
}

/** Soft radial accent wash centred behind the idle stage. */
private fun Modifier.idleBackdrop(colors: HxColors): Modifier = drawBehind {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(colors.accent.copy(alpha = 0.22f), Color.Transparent),
            center = Offset(size.width / 2f, size.height / 2f),
        ),
    )
}

/** Announces changes of the running status politely. */
private fun Modifier.runningLiveRegion(): Modifier = semantics {
    liveRegion = LiveRegionMode.Polite
}

private fun Modifier.doneLiveRegion(): Modifier = semantics {
    liveRegion = LiveRegionMode.Polite
}

/**
 * The country rows, keyed by country and separated by dividers inset past the flag.
 */
@Composable
private fun ColumnScope.countryListItems(
    countries: List<SpeedTestCountry>,
    fastestKey: String?,
    winner: Copy,
) {
    // key(country.key) ties each row's remembered state, such as its wash animation, to the
    // country rather than to its position, so reordered or inserted results keep their animations
    // on the right rows.
    countries.forEachIndexed { index, country ->
        key(country.key) {
            if (index > 0) {
                // The inset is the row's start padding plus the flag width plus the spacer after
                // it, so each divider starts under the country name; none is drawn above the first
                // row.
                HxDivider(startInset = HxSpace.md + HxSize.flag + HxSpace.md)
            }
            SpeedCountryRow(
                country = country,
                fastest = country.key == fastestKey,
                winner = winner,
            )
        }
    }
}

/** The running stage's title: the ping wording for a ping run, else the speed wording. */
internal fun runningTitle(test: SpeedTestUi.Running): Copy =
    if (test.ping) LocationsCopy.pingTesting else LocationsCopy.speedTesting

/** "{percent} done" for a run of known size; empty while the total is unknown. */
@Composable
internal fun speedTestProgressText(test: SpeedTestUi.Running): String {
    // A null fraction returns the empty string at once; otherwise the fraction is widened to
    // Double and formatted as a percentage in the current language before it fills the template.
    val fraction = test.fraction ?: return ""
    return LocationsCopy.speedTestProgress
        .with("percent" to HxFormat.percent(fraction.toDouble(), currentLanguage))
        .text()
}
