/*
 * Renders the desktop connect page from a ConnectUiState and sends every user action back out
 * through ConnectPageActions and its connect member. ConnectPage derives a hero light and a
 * ConnectMainModel from the state, caps the quick locations, and passes them to
 * ConnectPageContent. ConnectPageContent measures the window and lays out the Stage (hero, status,
 * strip and links) and the SidePanel (globe, plate buttons, banner, cards, quick switch) either
 * side by side or stacked. The page keeps no state of its own beyond remembered models, lambdas
 * and scroll states.
 */
package com.veldario.vpn.desktop.ui.pages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veldario.vpn.core.network.V22Features
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.ui.account.ServiceRing
import com.veldario.vpn.ui.bugreport.BugReportCopy
import com.veldario.vpn.ui.components.NetStatusBanner
import com.veldario.vpn.ui.connect.BannerSlot
import com.veldario.vpn.ui.connect.ConnectActions
import com.veldario.vpn.ui.connect.ConnectBanner
import com.veldario.vpn.ui.connect.ConnectFlagLight
import com.veldario.vpn.ui.connect.ConnectHero
import com.veldario.vpn.ui.connect.ConnectMain
import com.veldario.vpn.ui.connect.ConnectMainModel
import com.veldario.vpn.ui.connect.ConnectStrip
import com.veldario.vpn.ui.connect.ConnectUiState
import com.veldario.vpn.ui.connect.ExitIpSlot
import com.veldario.vpn.ui.connect.GlobeCard
import com.veldario.vpn.ui.connect.HeroLight
import com.veldario.vpn.ui.connect.MainAction
import com.veldario.vpn.ui.connect.MainStatusBlock
import com.veldario.vpn.ui.connect.ProblemCopy
import com.veldario.vpn.ui.connect.StripModel
import com.veldario.vpn.ui.connect.rememberHeroLight
import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.CopyAction
import com.veldario.vpn.ui.connection.DisabledReason
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.hxPageBackground
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.model.UpdatePillUi
import com.veldario.vpn.ui.settings.SiteRulesChip

/**
 * The desktop connect page: the stage with the hero on the left and the side panel on the right,
 * over the page background lit by the hero's light.
 */
@Composable
fun ConnectPage(
    state: ConnectUiState,
    quick: List<QuickLocation>,
    actions: ConnectPageActions,
    modifier: Modifier = Modifier,
    problem: ProblemSignals.Active? = null,
    siteRules: Copy? = null,
) {
    // The policy read here drives the hero light and the ambient flag light; Stage and SidePanel
    // read Hx.motion again for their own animations.
    val policy = Hx.motion
    // The hero light follows the connection status under the current motion policy and is handed
    // down to ConnectHero through the stage.
    val light = rememberHeroLight(state.status, policy)
    // ConnectMainModel is rebuilt only when state differs from the previous one.
    val main = remember(state) { ConnectMainModel.of(state) }
    // The page background uses the fixed Verified tone whatever the connection status is; only the
    // hero receives the status-driven light.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("desktop_connect")
            .hxPageBackground(HxTone.Verified),
    ) {
        // Only the first QUICK_MAX locations reach the panel: eight entries become five, shorter
        // lists pass through unchanged, and an empty list leaves the quick switch card out.
        ConnectPageContent(main, policy, state, siteRules, light, quick.take(QUICK_MAX), problem, actions)
    }
}

@Composable
private fun ConnectPageContent(
    main: ConnectMain,
    policy: MotionPolicy,
    state: ConnectUiState,
    siteRules: Copy?,
    light: HeroLight,
    quick: List<QuickLocation>,
    problem: ProblemSignals.Active?,
    actions: ConnectPageActions,
) {
    // A two-column stage — hero (over the ambient flag) on the left, the side panel on
    // the right — that stacks as one centred column when the window is narrower than 900dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Drawn first inside the box, so the stage and side panel that follow are painted on top
        // of the flag light.
        ConnectFlagLight(main.globe, policy)
        // The layout choice rests on this one test, so a 900dp window is already wide and an 899dp
        // window stacks.
        val wide = maxWidth >= 900.dp
        // In wide mode the hero gets what the side panel leaves. A 1200×800 window gives contentW
        // 760, wing min(368, 471.2) = 368 and scope 800 × 0.52 = 416. A 700×600 window stacks:
        // contentW 700, wing min(276, 434) = 276 raised to 280, and scope fixed at 300.
        val contentW = if (wide) maxWidth - SIDE_WIDTH else maxWidth
        // The pulse wings grow with the space left for the hero.
        val wing = heroWingWidth(this@BoxWithConstraints.maxHeight, contentW)
        // The side panel's scope grows with the window height, within 260dp..420dp.
        val scope = if (wide) (maxHeight * 0.52f).coerceIn(260.dp, 420.dp) else 300.dp
        // Both branches place StageHeader and Stage before the side panel, but only the wide
        // branch adds the shortcuts hint.
        if (wide) {
            // Top alignment keeps the stage column and the side panel starting at the same height
            // even when their contents differ in length.
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The scroll modifier comes before the padding, so the padding is part of the
                // scrolled content and moves with it.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = HxSpace.xxxl, vertical = HxSpace.xxl),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The header gets the connect actions because the update pill opens through
                    // actions.connect.onOpenUpdate.
                    StageHeader(state.updatePill, actions.connect)
                    // Weighted spacers sit on both sides of the stage, keeping the header at the
                    // top and the hint at the bottom.
                    Spacer(Modifier.weight(1f))
                    Stage(state, light, wing, actions, main, siteRules)
                    Spacer(Modifier.weight(1f))
                    // The keyboard shortcuts hint appears only in the wide layout.
                    ShortcutsHint()
                }
                // SIDE_WIDTH fixes the panel width here, and the same constant is subtracted from
                // the window width for contentW, so both places change together.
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
            // In the stacked layout a single scroll state covers the header, the stage and the
            // side panel together.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(HxSpace.xxl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                StageHeader(state.updatePill, actions.connect)
                Stage(state, light, wing, actions, main, siteRules)
                // A fixed gap replaces the weighted spacers of the wide layout, because the
                // stacked column simply grows with its content.
                Spacer(Modifier.height(HxSpace.xxl))
                // When stacked, the panel fills the width up to 560dp instead of using SIDE_WIDTH.
                SidePanel(
                    state, quick, actions, main, scope,
                    Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                    problem,
                )
            }
        }
    }
}

@Composable
private fun StageHeader(
    pill: UpdatePillUi?,
    actions: ConnectActions,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("desktop_connect_header"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tab title sits at the leading edge; the weighted pill slot between it and the report
        // button absorbs all the free width.
        Text(text(AppCopy.tabConnect), color = Hx.colors.textStrong, style = Hx.type.titleLarge)
        // Reserve a fixed-size slot even when there is no update, so the header
        // layout stays the same whether or not an update is pending.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(UpdatePillSlotHeight)
                .padding(horizontal = HxSpace.md),
            contentAlignment = Alignment.Center,
        ) {
            if (pill != null) {
                // The pill fills the reserved slot, so its width depends on what the title and the
                // report button leave over.
                UpdatePill(pill, actions.onOpenUpdate, Modifier.fillMaxWidth())
            }
        }
        // This button calls the page-level actions.onOpenReport. The strip's report link uses
        // actions.connect.onOpenReport, which is a separate callback.
        HxButton(
            text(DesktopCopy.connectionReport),
            actions.onOpenReport,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.report,
            testTag = "connect_report_button",
        )
    }
}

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
    // The stage reads the motion policy itself rather than taking the policy computed in
    // ConnectPage.
    val motion = Hx.motion
    // The stage is capped at 640dp and centres its children, so on very wide windows it stays a
    // fixed-width column in the middle of its area.
    Column(
        modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Taps on the hero go straight to actions.connect.onAction. The wing width computed by
        // heroWingWidth lets the pulse wings scale with the available space.
        ConnectHero(
            status = state.status,
            light = light,
            onAction = actions.connect.onAction,
            wingWidth = wing,
        )
        // The status block reads both the raw state and the derived main model.
        MainStatusBlock(state = state, main = main, policy = motion)
        // The exit IP row copies through onCopyExitIp, and the top padding separates it from the
        // status block.
        ExitIpSlot(
            exitIp = state.exitIp,
            policy = motion,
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
            // The cancel lambda is remembered per actions instance, so ConnectStrip gets a stable
            // callback until a different actions object is passed in.
            val onCancel = remember(actions) { { actions.connect.onAction(ConnectTapAction.Cancel) } }
            // Keyed on actions only.
            val onStripAction = remember(actions) { { action: MainAction -> onMainAction(actions, action) } }
            // Strip actions come back as MainAction values and are routed by onMainAction to
            // either onAction or onFailureAction.
            ConnectStrip(
                strip = strip,
                throughput = throughputState,
                policy = motion,
                onCancel = onCancel,
                onAction = onStripAction,
                onOpenReport = actions.connect.onOpenReport,
            )
        }
        // QuietActions and ReportProblemLink each decide their own visibility from state and main,
        // and both stay hidden while main carries a failure.
        QuietActions(state, main, actions.connect)
        ReportProblemLink(state, main, actions.onReportProblem)
        // The site-rules chip exists only when the caller passes its copy; null leaves it out
        // entirely.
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
    // All three conditions must hold for second to be non-null: no failure in main, a strip of
    // type StripModel.Action, and a secondary copy action in state. A Failed status whose strip is
    // not an Action therefore shows no quiet action.
    val second = if (main.failure == null && main.strip is StripModel.Action) secondary else null
    // Visibility follows second, so the button fades in and out as those conditions change.
    AnimatedVisibility(visible = second != null) {
        QuietActionButton(second, actions)
    }
}

// Offered only when the connection failed or the account is blocked, and no failure card is shown.
@Composable
private fun ReportProblemLink(
    state: ConnectUiState,
    main: ConnectMain,
    onReportProblem: () -> Unit,
) {
    // Visible for a Failed or Error state, or for an AccountBlocked disabled reason, as long as
    // main has no failure. An Error state with a failure present hides the link.
    AnimatedVisibility(
        visible = main.failure == null &&
            (state.status.state == ConnectionState.Failed ||
                state.status.state == ConnectionState.Error ||
                state.status.disabledReason == DisabledReason.AccountBlocked),
    ) {
        ReportProblemButton(onReportProblem)
    }
}

@Composable
private fun ShortcutsHint() {
    // The hint is centred across the full column width in the faint caption style, under a large
    // top gap.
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
    val policy = Hx.motion
    // The panel's children are spaced evenly by HxSpace.stack in this order: globe, plate buttons,
    // banner, network status, problem card, ended or service card, quick switch.
    Column(modifier = modifier.testTag("desktop_connect_side"), verticalArrangement = Arrangement.spacedBy(HxSpace.stack), horizontalAlignment = Alignment.Start) {
        // The arguments are passed by position: smart-choice availability, the open-locations and
        // smart-choice callbacks, a null argument, the tagged modifier and the scope height
        // computed in ConnectPageContent.
        GlobeCard(main, policy, state.smartChoiceAvailable, actions.connect.onOpenLocations, actions.connect.onSmartChoice, null, Modifier.testTag("desktop_connect_location"), scopeHeight)
        PlateButtons(state, actions.connect)
        // contentKey decides when the swap animation runs. Two banners with the same key count as
        // the same content and update without a transition; going to or from no banner changes the
        // key to or from null and animates.
        AnimatedContent(
            targetState = state.banner,
            transitionSpec = { statusSwapTransform(policy) },
            contentKey = ::bannerContentKey,
            label = "desktopConnectBanner",
        ) { banner ->
            BannerContent(actions, banner)
        }
        // The network status banner takes only a test tag and gets nothing from this page's state.
        NetStatusBanner(testTag = "desktop_connect_net_status")
        // The problem card appears only while a problem signal is active; passing null hides it.
        problem?.let { s ->
            ProblemCard(problem = s, actions = actions)
        }
        // An expired or used-up service replaces the regular service card.
        val ended = state.service?.takeIf { it.expired || it.outOfData }
        // Once a service is expired or out of data, the ended card is shown, carrying the
        // switch-account id from the state.
        ended?.let {
            EndedCard(
                service = it,
                switchAccountId = state.switchAccountId,
                actions = actions,
            )
        }
        // The regular service card appears only when no ended card was built; a null service shows
        // neither card.
        if (ended == null) {
            state.service?.let {
                ServiceCard(
                    service = it,
                    actions = actions,
                )
            }
        }
        // The quick switch card is skipped when the list is empty, so the panel never shows a card
        // with only a title.
        if (quick.isNotEmpty()) QuickSwitch(quick, actions.onQuickLocation)
    }
}

@Composable
private fun PanelTitle(copy: Copy) {
    // Every panel title uses the same muted caption with a small bottom gap, which keeps the card
    // headers consistent.
    Text(
        text = copy.text(),
        style = Hx.type.caption,
        color = Hx.colors.textMuted,
        modifier = Modifier.padding(bottom = HxSpace.sm),
    )
}

@Composable
private fun PlateButtons(
    state: ConnectUiState,
    actions: ConnectActions,
) {
    // Nothing to show until the first location has been resolved.
    if (state.loading && state.location == null) return
    // The weighted spacer pushes the share button to the trailing edge whether or not the
    // smart-choice button is present.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // The change button is shown whenever the row renders, even while loading, once a location
        // exists.
        HxButton(
            text = DesktopCopy.change.text(),
            onClick = actions.onOpenLocations,
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.locations,
            testTag = "desktop_connect_change",
        )
        // Shown only when smart choice is available; this follows the same flag that GlobeCard
        // receives.
        if (state.smartChoiceAvailable) {
            HxButton(
                text = com.veldario.vpn.ui.connect.ConnectCopy.smartChoice.text(),
                onClick = actions.onSmartChoice,
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Small,
                leadingIcon = HxIcons.bolt,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        // Sharing needs a resolved location. A loading state that already has a location shows the
        // row, including this button.
        if (state.location != null) {
            HxIconButton(
                icon = HxIcons.copy,
                contentDescription = AppCopy.share.text(),
                onClick = actions.onShareServer,
            )
        }
    }
}

@Composable
private fun ServiceCard(
    service: ServiceSummary,
    actions: ConnectPageActions,
) {
    val colors = Hx.colors
    // The whole card is clickable and opens the service screen; onClickLabel gives that click an
    // accessible description.
    HxCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = actions.connect.onOpenService,
        onClickLabel = DesktopCopy.openAccount.text(),
        testTag = "desktop_connect_service",
    ) {
        ServiceCardContent(service, actions, colors)
    }
}

@Composable
private fun EndedCard(
    service: ServiceSummary,
    switchAccountId: String?,
    actions: ConnectPageActions,
) {
    val colors = Hx.colors
    // Unlike the service card, the ended card has no card-level click; its buttons carry all the
    // actions.
    HxCard(
        modifier = Modifier.fillMaxWidth(),
        testTag = "desktop_connect_ended",
    ) {
        EndedCardContent(switchAccountId, service, colors, actions)
    }
}

@Composable
private fun ProblemCard(
    problem: ProblemSignals.Active,
    actions: ConnectPageActions,
) {
    val colors = Hx.colors
    // The problem card has no card-level click either; sending and dismissing happen through its
    // two buttons.
    HxCard(
        modifier = Modifier.fillMaxWidth(),
        testTag = "desktop_connect_problem",
    ) {
        ProblemCardContent(problem, colors, actions)
    }
}

@Composable
private fun QuickSwitch(
    quick: List<QuickLocation>,
    onClick: (QuickLocation) -> Unit,
) {
    val colors = Hx.colors
    // Raised level sets the quick switch card apart from the other side-panel cards, which use the
    // default level.
    HxCard(
        modifier = Modifier.fillMaxWidth(),
        level = HxLevel.Raised,
        testTag = "desktop_connect_quick",
    ) {
        QuickSwitchContent(quick, onClick, colors)
    }
}

// ── service card content ──────────────────────────────────────────────────────

@Composable
private fun ColumnScope.ServiceCardContent(
    service: ServiceSummary,
    actions: ConnectPageActions,
    colors: HxColors,
) {
    PanelTitle(DesktopCopy.panelService)
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring draws the service summary at a fixed 64dp with a 6dp stroke, next to the text
        // column.
        ServiceRing(service, size = 64.dp, stroke = 6.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            // The name is cut to one line with an ellipsis, so long names cannot push the ring or
            // the card taller.
            Text(
                service.name,
                color = colors.textStrong,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Hx.type.title,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot uses the tone from the summary, so its colour follows whatever that
                // summary reports.
                HxStatusDot(service.tone)
                // The time and data labels are resolved to text and joined for the current
                // language into one muted line.
                Text(
                    HxFormat.join(
                        listOf(text(service.timeLabel), text(service.dataLabel)),
                        currentLanguage,
                    ),
                    color = colors.textMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Hx.type.bodySmall,
                )
            }
        }
    }
    // The renew button only appears when the summary reports needsRenewal; without it the card
    // shows just the ring and labels.
    if (service.needsRenewal) {
        Spacer(Modifier.height(HxSpace.md))
        // Expired or exhausted services get the stronger button style.
        HxButton(
            text(AppCopy.renew),
            remember(actions, service) { { actions.onRenew(service.subscriptionId) } },
            Modifier.fillMaxWidth(),
            if (!service.expired && !service.outOfData) HxButtonStyle.Tonal else HxButtonStyle.Primary,
            HxButtonSize.Small,
            HxIcons.renew,
        )
    }
}

// Card content shown when a service has ended: the status line, the explanation,
// and the renew, switch-account, check-again and payment-problem actions.
@Composable
internal fun ColumnScope.EndedCardContent(
    switchAccountId: String?,
    service: ServiceSummary,
    colors: HxColors,
    actions: ConnectPageActions,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HxStatusDot(tone = HxTone.Alert)
        Text(
            text = text(ProblemCopy.endedTitle),
            style = Hx.type.title,
            color = colors.textStrong,
        )
    }
    Spacer(Modifier.height(HxSpace.xs))
    // The body copy tells the user about switching accounts only when a switch account id exists,
    // which matches the switch button further down.
    val bodyCopy = if (switchAccountId != null) ProblemCopy.endedBody else ProblemCopy.endedBodyAlone
    // The service name fills the "name" placeholder of the chosen body copy.
    Text(
        text = text(bodyCopy.with("name" to service.name)),
        style = Hx.type.bodySmall,
        color = colors.textMuted,
    )
    // The renewCenter flag is read once and gates two parts: the why-line and the
    // check-again/payment row.
    val renewCenter = V22Features.current.renewCenter
    if (renewCenter) {
        Spacer(Modifier.height(HxSpace.xs))
        // The why-line picks the data explanation when the service is out of data, and the time
        // explanation otherwise. A service that is both expired and out of data gets the data
        // text.
        Text(
            text = text(if (service.outOfData) ProblemCopy.endedWhyData else ProblemCopy.endedWhyTime),
            style = Hx.type.bodySmall,
            color = colors.textStrong,
            modifier = Modifier.testTag("desktop_connect_ended_why"),
        )
    }
    Spacer(Modifier.height(HxSpace.md))
    // Renew uses the Primary style and is always present here; the other buttons depend on the
    // switch account id or on renewCenter.
    HxButton(
        text = text(AppCopy.renew),
        onClick = { actions.onRenew(service.subscriptionId) },
        modifier = Modifier.fillMaxWidth().testTag("desktop_connect_ended_renew"),
        style = HxButtonStyle.Primary,
        size = HxButtonSize.Small,
        leadingIcon = HxIcons.renew,
    )
    if (switchAccountId != null) {
        Spacer(Modifier.height(HxSpace.sm))
        // The lambda captures the non-null switchAccountId checked above and passes it to
        // onSwitchAccount.
        HxButton(
            text = text(ProblemCopy.switchAccount),
            onClick = { actions.onSwitchAccount(switchAccountId) },
            modifier = Modifier.fillMaxWidth().testTag("desktop_connect_ended_switch"),
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.account,
        )
    }
    if (renewCenter) {
        Spacer(Modifier.height(HxSpace.sm))
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Check-again and payment-problem split the row evenly through weight(1f) on each.
            HxButton(
                text = text(ProblemCopy.endedCheckAgain),
                onClick = { actions.onCheckAgain(service.subscriptionId) },
                modifier = Modifier.weight(1f).testTag("desktop_connect_ended_check_again"),
                style = HxButtonStyle.Outline,
                size = HxButtonSize.Small,
                leadingIcon = HxIcons.refresh,
            )
            HxButton(
                text = text(ProblemCopy.paymentProblem),
                onClick = actions.onPaymentProblem,
                modifier = Modifier.weight(1f).testTag("desktop_connect_ended_payment"),
                style = HxButtonStyle.Outline,
                size = HxButtonSize.Small,
                leadingIcon = HxIcons.report,
            )
        }
    }
}

// Body of the problem card: a status row with the title, the explanatory text,
// and the send and later buttons.
@Composable
private fun ColumnScope.ProblemCardContent(
    problem: ProblemSignals.Active,
    colors: HxColors,
    actions: ConnectPageActions,
) {
    // The Caution dot marks the problem card, while the ended card uses the Alert tone.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
        HxStatusDot(HxTone.Caution)
        Text(ProblemCopy.problemTitle.text(), style = Hx.type.title, color = colors.textStrong)
    }
    Spacer(Modifier.height(HxSpace.xs))
    // The body text comes from the active problem's kind, so each kind can carry its own
    // explanation.
    Text(ProblemCopy.body(problem.kind).text(), style = Hx.type.bodySmall, color = colors.textMuted)
    Spacer(Modifier.height(HxSpace.md))
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
        // Send is remembered on actions and problem and passes the whole active problem to
        // onProblemReport.
        HxButton(
            text = ProblemCopy.send.text(),
            onClick = remember(actions, problem) { { actions.onProblemReport(problem) } },
            modifier = Modifier.weight(1f).testTag("desktop_connect_problem_send"),
            style = HxButtonStyle.Primary,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.bug,
        )
        // Later has no weight, so it keeps its natural width and send takes the remaining space.
        HxButton(
            text = ProblemCopy.later.text(),
            onClick = actions.onProblemDismiss,
            modifier = Modifier.testTag("desktop_connect_problem_later"),
            style = HxButtonStyle.Outline,
            size = HxButtonSize.Small,
        )
    }
}

// Card content of the quick switch panel: lists up to five locations, each as a clickable row.
@Composable
private fun ColumnScope.QuickSwitchContent(
    quick: List<QuickLocation>,
    onClick: (QuickLocation) -> Unit,
    colors: HxColors,
) {
    PanelTitle(DesktopCopy.panelQuickSwitch)
    // At most five rows are listed, even if the list passed in is longer.
    quick.take(5).forEach { location ->
        val rowClick = remember(onClick, location) { { onClick(location) } }
        // The row is clipped to the chip shape before clickable so the press feedback follows the
        // chip shape. An unavailable location gives a disabled row that ignores taps.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .clip(HxShapes.chip)
                .clickable(
                    enabled = location.available,
                    role = Role.Button,
                    onClick = rowClick,
                )
                .padding(horizontal = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flag is sized slightly above the medium icon size, at iconMedium plus xs.
            HxFlag(location.countryCode, size = HxSize.iconMedium + HxSpace.xs)
            // An unavailable location is also shown in faint text, matching its disabled click.
            Text(
                text(location.name),
                Modifier.weight(1f),
                color = if (location.available) colors.text else colors.textFaint,
                style = Hx.type.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the current location gets the Verified dot; the other rows leave the trailing
            // slot empty.
            if (location.current) HxStatusDot(tone = HxTone.Verified)
        }
    }
}

/**
 * Map a [MainAction] to the matching connect callback.
 */
private fun onMainAction(actions: ConnectPageActions, a: MainAction) {
    // A Tap forwards its connection action to onAction, and a Failure forwards its failure action
    // to onFailureAction.
    when (a) {
        is MainAction.Tap -> actions.connect.onAction(a.action)
        is MainAction.Failure -> actions.connect.onFailureAction(a.action)
    }
}

/**
 * The calm secondary action button. Renders only when there is a secondary action.
 * Ghost + Small so it never competes with the main action; placed [HxSpace.xs]
 * below the content above it.
 */
@Composable
private fun AnimatedVisibilityScope.QuietActionButton(
    second: CopyAction?,
    actions: ConnectActions,
) {
    // AnimatedVisibility keeps this content composed while it animates out, and by then second may
    // already be null; this check covers that case by rendering nothing.
    if (second != null) {
        HxButton(
            text = text(second.label),
            onClick = remember(actions, second) { { actions.onAction(second.action) } },
            modifier = Modifier.padding(top = HxSpace.xs),
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            testTag = "connect_action_secondary",
        )
    }
}

/**
 * A "Report a problem" ghost link with a bug icon; tapping it calls [onReportProblem].
 */
@Composable
private fun AnimatedVisibilityScope.ReportProblemButton(onReportProblem: () -> Unit) {
    // The link only passes onReportProblem through; the visibility rules live in
    // ReportProblemLink.
    HxButton(
        text = text(BugReportCopy.entryFromError),
        onClick = onReportProblem,
        modifier = Modifier.padding(top = HxSpace.sm),
        style = HxButtonStyle.Ghost,
        size = HxButtonSize.Small,
        leadingIcon = HxIcons.bug,
        testTag = "connect_report_problem",
    )
}

/**
 * The transition for the side panel's banner swap. [VeldarioMotion.statusSwap]
 * returns the [ContentTransform] resolved for the given motion policy.
 */
private fun AnimatedContentTransitionScope<*>.statusSwapTransform(
    policy: MotionPolicy
): ContentTransform = VeldarioMotion.statusSwap(policy)

/**
 * The animation content key for the side panel: the banner's key, or null when there
 * is no banner.
 */
private fun bannerContentKey(banner: ConnectBanner?): Any? = banner?.key

/**
 * Renders the banner for the current key, or an empty full-width box when there is none.
 */
@Composable
private fun AnimatedContentScope.BannerContent(
    actions: ConnectPageActions,
    banner: ConnectBanner?,
) {
    // When the banner is absent, an empty full-width box stands in as the content, so
    // AnimatedContent still has a target to swap to and from.
    if (banner != null) BannerSlot(banner, actions.connect) else Box(Modifier.fillMaxWidth())
}

// Ширина крыла героя: меньшая из долей высоты и ширины, в пределах 280..480 dp.
private fun heroWingWidth(height: Dp, width: Dp): Dp =
    minOf(height * 0.46f, width * 0.62f)
        .coerceIn(280.dp, 480.dp)

/**
 * The side panel's width in the wide layout, also subtracted from the window width to get the
 * hero's space.
 */
private val SIDE_WIDTH = 440.dp
/**
 * Caps the quick locations passed to the side panel; QuickSwitchContent applies its own limit of
 * five as well.
 */
private const val QUICK_MAX = 5
