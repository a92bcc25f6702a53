/*
 * Builds the connect screen as a scrolling, width-capped column that is at least as tall as the
 * viewport. It stacks the top bar, a hero set a fraction of the viewport down, status text, the
 * session timer with the exit proof, phase buttons, and a lower cluster that a weighted spacer
 * pushes toward the bottom. All data arrives in one ConnectUiState and all callbacks in
 * ConnectActions. Optional rows enter and leave through Reveal, whose timings follow the
 * MotionPolicy reduced-motion flag. Time-based text refreshes through rememberTicker, which reads
 * LocalWallClock and wakes on period boundaries.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxBannerAction
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.hxPageBackground
import com.veldario.vpn.ui.design.rememberHxOverscrollEffect
import com.veldario.vpn.ui.model.ExitProof
import kotlinx.coroutines.delay

/**
 * Share of the viewport height placed above the hero before heroAnchor clamps it; an 800dp
 * viewport gives 60dp.
 */
private const val HERO_ANCHOR_FRACTION = 0.075f

@Composable
fun ConnectScreen(
    state: ConnectUiState,
    actions: ConnectActions,
    modifier: Modifier = Modifier,
) {
    val motion = Hx.motion
    // One light instance drives both the hero and the page background. remember(light) keeps the
    // leakLevel function reference stable, so the background modifier only changes when the light
    // object does.
    val light = rememberHeroLight(status = state.status, policy = motion)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .testTag("screen_connect")
            .hxPageBackground(HxTone.Verified, remember(light) { light::leakLevel }),
        contentAlignment = Alignment.TopCenter,
    ) {
        // maxHeight is the visible height. The inner column uses it as a minimum height, so short
        // content still fills the screen and taller content scrolls.
        val viewportHeight = maxHeight
        val wing = heroWingWidth(viewportHeight)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState(), overscrollEffect = rememberHxOverscrollEffect()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The minimum height is applied before the status-bar and gutter padding, so those
            // insets count inside the viewport-tall area rather than adding to it.
            Column(
                modifier = Modifier
                    .widthIn(max = HxSize.contentMaxWidth)
                    .fillMaxWidth()
                    .heightIn(min = viewportHeight)
                    .statusBarsPadding()
                    .padding(start = HxSpace.gutter, end = HxSpace.gutter, bottom = HxSpace.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
        ConnectTopBar(
            service = state.service,
            loading = state.loading,
            unread = state.unreadNotifications,
            onOpenService = actions.onOpenService,
            onOpenNotifications = actions.onOpenNotifications,
            onOpenReport = actions.onOpenReport,
        )

        Spacer(Modifier.height(heroAnchor(viewportHeight)))

        ConnectHero(
            status = state.status,
            light = light,
            onAction = actions.onAction,
            wingWidth = wing,
        )

        StatusBlock(state, motion)

        SessionBlock(state, motion, actions.onOpenReport)

        PhaseActions(state, motion, actions)

        // Keeps a fixed gap above the lower cluster even when the weighted spacer below gets no
        // height.
        Spacer(Modifier.height(HxSpace.xl))
        // Inside the scroll, the column's maximum height is unbounded, so this weight takes only
        // the height left under the viewport-height minimum. That pins LowerCluster to the bottom
        // on short content and gives zero height once the content is taller.
        Spacer(Modifier.weight(1f))

        LowerCluster(state, motion, actions)
            }
        }
    }
}

/**
 * Clamps the fraction to a range: 800dp × 0.075 = 60dp, which is then held between HxSpace.md and
 * HxSize.heroAnchorMax.
 */
internal fun heroAnchor(viewport: Dp): Dp =
    (viewport * HERO_ANCHOR_FRACTION).coerceIn(HxSpace.md, HxSize.heroAnchorMax)

@Composable
private fun heroWingWidth(viewportHeight: Dp): Dp {
    val fontScale = LocalDensity.current.fontScale
    val textClaim = (1f - ((fontScale - 1f) * 0.27f)).coerceIn(0.73f, 1f)
    val tallDisplay = if (viewportHeight >= HxSize.heroWing * 2.7f) 1.14f else 1f
    return HxSize.heroWing * textClaim * tallDisplay
}

@Composable
internal fun StatusBlock(state: ConnectUiState, policy: MotionPolicy) {
    val colors = Hx.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AnimatedContent(
            targetState = state.copy.title,
            transitionSpec = { VeldarioMotion.statusSwap(policy) },
            label = "connectTitle",
        ) { copy ->
            Text(
                text = copy.text(),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("connect_status_title")
                    .semantics { heading() },
                style = Hx.type.headline,
                color = colors.textStrong,
                textAlign = TextAlign.Center,
            )
        }

        AnimatedContent(
            targetState = state.copy.sentence,
            transitionSpec = { VeldarioMotion.statusSwap(policy) },
            label = "connectSentence",
        ) { copy ->
            Text(
                text = copy.text(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = HxSpace.lg)
                    .testTag("connect_status_sentence"),
                style = Hx.type.body,
                color = colors.textMuted,
                textAlign = TextAlign.Center,
            )
        }

        // AnimatedVisibility keeps its content composed during the exit animation, after
        // reasonLine has turned null. The reasonRebuilt fallback gives HintLine something to draw
        // while the line fades out.
        Reveal(visible = state.reasonLine != null, policy = policy) {
            HintLine(
                copy = state.reasonLine ?: ConnectCopy.reasonRebuilt,
                tone = HxTone.Caution,
                tag = "connect_reason_line",
            )
        }

        // The warmup hint shows only while the flag is set and the connection state is busy;
        // leaving either condition hides it.
        Reveal(
            visible = state.showRouteWarmupHint && state.status.state.isBusy,
            policy = policy,
        ) {
            HintLine(
                copy = ConnectCopy.warmupHint,
                tone = HxTone.Working,
                tag = "connect_route_warmup_hint",
            )
        }
    }
}

@Composable
internal fun HintLine(copy: Copy, tone: HxTone, tag: String?) {
    val colors = Hx.colors
    Row(
        modifier = Modifier
            .padding(horizontal = HxSpace.lg)
            .padding(top = HxSpace.sm)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .clip(HxShapes.chip)
            .background(colors.toneSoft(tone), shape = HxShapes.chip)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HxStatusDot(tone = tone)
        Text(
            text = copy.text(),
            modifier = Modifier.weight(1f, fill = false),
            color = colors.tone(tone),
            style = Hx.type.caption,
        )
    }
}

@Composable
internal fun SessionBlock(
    state: ConnectUiState,
    policy: MotionPolicy,
    onOpenReport: () -> Unit,
) {
    // The block appears 120ms after a session start time is known. Its contents re-check for null
    // because they stay composed while the block animates out.
    Reveal(visible = state.sessionStartedAtMillis != null, policy = policy, delayMillis = 120) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.md),
            verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            state.sessionStartedAtMillis?.let { started -> SessionTimer(started) }
            // Keying on the country code means a refreshed proof for the same country updates in
            // place. Only a country change, or a change to or from null, plays the swap animation.
            AnimatedContent(
                targetState = state.exit,
                transitionSpec = { VeldarioMotion.statusSwap(policy) },
                contentKey = { it?.countryCode },
                label = "connectExitLine",
            ) { exit ->
                when {
                    exit != null -> ExitLine(exit = exit, onClick = onOpenReport)
                    // While verifying with no proof yet, a working hint fills the slot under the
                    // same test tag that ExitLine uses.
                    state.status.state == ConnectionState.Verifying ->
                        HintLine(
                            copy = ConnectCopy.checkingExit,
                            tone = HxTone.Working,
                            tag = "connect_exit_line",
                        )
                    else -> Spacer(Modifier.height(HxSpace.none))
                }
            }
        }
    }
}

@Composable
internal fun SessionTimer(startedAtMillis: Long) {
    val language = currentLanguage
    val now by rememberTicker(1_000L)
    val elapsedMillis = (now - startedAtMillis).coerceAtLeast(0L)
    val duration = HxFormat.duration(elapsedMillis, language)
    val semantics = ConnectCopy.timerDescription.with("time" to duration).resolve(language)
    Text(
        text = HxFormat.ltr(duration),
        modifier = Modifier
            .testTag("connect_timer")
            .clearAndSetSemantics { contentDescription = semantics },
        style = Hx.type.displayNumber,
        color = Hx.colors.textStrong,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun ExitLine(exit: ExitProof, onClick: () -> Unit) {
    val language = currentLanguage
    val colors = Hx.colors
    val now by rememberTicker(30_000L)
    val verifiedAgo = HxFormat.relative(now - exit.verifiedAtMillis, language)
    val facts = buildList {
        add(exit.countryName.resolve(language))
        if (exit.maskedIp.isNotBlank()) add(HxFormat.ltr(exit.maskedIp))
        add(ConnectCopy.verifiedAgo.with("time" to verifiedAgo).resolve(language))
    }
    Row(
        modifier = Modifier
            .testTag("connect_exit_line")
            .clip(HxShapes.pill)
            .background(colors.verifiedSoft, shape = HxShapes.pill)
            .clickable(
                role = Role.Button,
                onClickLabel = ConnectCopy.openReport.text(),
                onClick = onClick,
            )
            .padding(start = HxSpace.xs, top = HxSpace.xs, end = HxSpace.md, bottom = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HxFlag(countryCode = exit.countryCode, size = HxSize.icon)
        Text(
            text = HxFormat.join(facts, language),
            color = colors.verified,
            style = Hx.type.label,
            maxLines = 2,
        )
        Icon(
            imageVector = HxIcons.verified,
            contentDescription = null,
            tint = colors.verified,
            modifier = Modifier.size(HxSize.iconSmall),
        )
    }
}

@Composable
internal fun rememberTicker(periodMillis: Long): State<Long> {
    val clock = LocalWallClock.current
    // The value is read once during composition so the first frame already shows the current time,
    // before the effect starts running.
    val now = remember(clock) { mutableLongStateOf(clock()) }
    LaunchedEffect(clock, periodMillis) {
        while (true) {
            now.longValue = clock()
            // Sleep until the next period boundary of the wall clock.
            val intoPeriod = now.longValue % periodMillis
            // With a 1000ms period and a clock of 12_345, the remainder is 345, so the loop sleeps
            // 655ms and wakes at 13_000. The clamp keeps the delay between 1ms and one full
            // period: a negative clock yields a negative remainder that clamps to 0, giving a
            // full-period sleep, and the loop never spins with a zero delay.
            delay(periodMillis - intoPeriod.coerceIn(0L, periodMillis - 1L))
        }
    }
    return now
}

@Composable
internal fun PhaseActions(state: ConnectUiState, policy: MotionPolicy, actions: ConnectActions) {
    // The target is the pair of primary and secondary actions, so a change to either one animates
    // the whole row.
    AnimatedContent(
        targetState = state.copy.primary to state.copy.secondary,
        transitionSpec = { VeldarioMotion.statusSwap(policy) },
        label = "connectPhaseActions",
    ) { (primary, secondary) ->
        if (primary == null && secondary == null) {
            // When neither action exists, a zero-height spacer gives AnimatedContent a child to
            // size toward, so the row collapses smoothly.
            Spacer(Modifier.fillMaxWidth().height(HxSpace.none))
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = HxSpace.lg),
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The primary button is filled only for an alert tone or the NeedsSubscription
                // state; otherwise it is tonal.
                primary?.let { phaseAction ->
                    HxButton(
                        text = phaseAction.label.text(),
                        onClick = { actions.onAction(phaseAction.action) },
                        style = if (state.status.tone == HxTone.Alert || state.status.state == ConnectionState.NeedsSubscription)
                            HxButtonStyle.Primary
                        else
                            HxButtonStyle.Tonal,
                        size = HxButtonSize.Medium,
                        testTag = "connect_action_primary",
                    )
                }
                // The secondary button is outlined when it stands alone and ghost-styled when it
                // sits beside a primary.
                secondary?.let { phaseAction ->
                    HxButton(
                        text = phaseAction.label.text(),
                        onClick = { actions.onAction(phaseAction.action) },
                        style = if (primary == null) HxButtonStyle.Outline else HxButtonStyle.Ghost,
                        size = HxButtonSize.Medium,
                        testTag = "connect_action_secondary",
                    )
                }
            }
        }
    }
}

@Composable
private fun LowerCluster(
    state: ConnectUiState,
    motion: MotionPolicy,
    actions: ConnectActions,
) {
    // The location pill shows when a location exists, a placeholder shows while loading, and
    // otherwise nothing appears. The live strip follows 200ms after a live state with stats, then
    // the banner slot.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
        horizontalAlignment = Alignment.Start,
    ) {
        val location = state.location
        if (location != null) {
            LocationPill(
                location = location,
                liveTone = if (state.status.state.isLive) state.status.tone else null,
                smartChoice = state.smartChoiceAvailable,
                onClick = actions.onOpenLocations,
                onLongClick = actions.onSmartChoice,
                onShare = actions.onShareServer,
            )
        } else if (state.loading) {
            LocationPillPlaceholder()
        }

        Reveal(
            visible = state.live != null && state.status.state.isLive,
            policy = motion,
            delayMillis = 200,
        ) {
            // This null check repeats the Reveal condition because the content stays composed
            // during the exit animation, after live becomes null.
            state.live?.let { stats -> LiveStrip(stats, state.pingGrade, onClick = actions.onOpenReport) }
        }

        // Keying on the banner key means an updated banner with the same key changes in place. The
        // empty full-width Box keeps the slot's width when there is no banner.
        AnimatedContent(
            targetState = state.banner,
            transitionSpec = { VeldarioMotion.statusSwap(motion) },
            contentKey = { it?.key },
            label = "connectBanner",
        ) { banner ->
            if (banner != null) BannerSlot(banner, actions) else Box(Modifier.fillMaxWidth())
        }
    }
}

@Composable
internal fun BannerSlot(banner: ConnectBanner, actions: ConnectActions) {
    val language = currentLanguage
    val content = bannerContent(banner, language)
    LaunchedEffect(banner.key) { actions.onBannerShown(banner) }
    HxBanner(
        title = content.title,
        message = content.message,
        tone = banner.tone,
        icon = content.icon,
        primary = content.action?.let { label ->
            HxBannerAction(
                label = label,
                onClick = { actions.onBannerAction(banner) },
                testTag = "connect_banner_action",
            )
        },
        onDismiss = if (content.warn) ({ actions.onBannerDismiss(banner) }) else null,
        dismissLabel = AppCopy.dismiss.text(),
        testTag = "connect_banner",
    )
}

@Composable
internal fun Reveal(
    visible: Boolean,
    policy: MotionPolicy,
    delayMillis: Int = 0,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        enter = revealEnter(policy, delayMillis),
        exit = revealExit(policy),
    ) { content() }
}

/**
 * Under reduced motion the enter is a 150ms fade plus expand with no delay, and delayMillis is
 * ignored. With full motion, the expand starts after delayMillis, and the fade and the slide-up
 * from one fifth of the height start 60ms later. With a delay of 120, the expand runs from 120 to
 * 440ms and the fade and slide run from 180 to 480ms.
 */
private fun revealEnter(motion: MotionPolicy, delayMillis: Int): EnterTransition =
    if (motion.reduceMotion) {
        fadeIn(animationSpec = tween(durationMillis = 150)) + expandVertically(animationSpec = tween(durationMillis = 150))
    } else {
        expandVertically(
            animationSpec = tween(
                durationMillis = 320,
                delayMillis = delayMillis,
                easing = VeldarioMotion.emphasizedDecelerate,
            ),
        ) + fadeIn(
            animationSpec = tween(
                durationMillis = 300,
                delayMillis = delayMillis + 60,
                easing = VeldarioMotion.emphasizedDecelerate,
            ),
        ) + slideInVertically(
            initialOffsetY = { full -> full / 5 },
            animationSpec = tween(
                durationMillis = 300,
                delayMillis = delayMillis + 60,
                easing = VeldarioMotion.emphasizedDecelerate,
            ),
        )
    }

/**
 * The exit has no delay. With full motion the 200ms fade ends before the 300ms shrink, so the
 * content is gone before its space closes.
 */
private fun revealExit(motion: MotionPolicy): ExitTransition =
    if (motion.reduceMotion) {
        fadeOut(animationSpec = tween(durationMillis = 150)) + shrinkVertically(animationSpec = tween(durationMillis = 150))
    } else {
        fadeOut(
            animationSpec = tween(durationMillis = 200, easing = VeldarioMotion.emphasizedAccelerate),
        ) + shrinkVertically(
            animationSpec = tween(durationMillis = 300, easing = VeldarioMotion.emphasizedAccelerate),
        )
    }
