/*
 * Shows the renewal handoff as a bottom sheet whose body follows one phase value from
 * RenewHandoffUiState. RenewHandoffContent draws a wing mark above an animated area that swaps
 * between four phase bodies. The wing's state and motion come from the same phase and from whether
 * the service is locked. Buttons that leave the app pass their action to the sheet's close
 * function from LocalHxSheetClose, while check and check-again hand their actions over unwrapped.
 * The renewed message prepares days and data text in both languages before resolving it in the
 * current one.
 */
package com.veldario.vpn.ui.renew

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.account.ServiceRing
import com.veldario.vpn.ui.account.StepList
import com.veldario.vpn.ui.account.facts
import com.veldario.vpn.ui.account.statusWord
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.LocalHxSheetClose
import com.veldario.vpn.ui.design.rememberHxHaptics
import com.veldario.vpn.ui.shell.RenewHandoff
import com.veldario.vpn.ui.wing.VeldarioWingMark
import com.veldario.vpn.ui.wing.VeldarioWingState
import com.veldario.vpn.ui.wing.rememberWingReducedMotion

/**
 * Bottom sheet for the renewal handoff. It shows exactly one of the handoff phases:
 * ready-to-send, checking, renewed, or not-yet-renewed.
 */
@Composable
fun RenewHandoffSheet(
    state: RenewHandoffUiState,
    actions: RenewHandoffActions,
) {
    // Dismissing the sheet reports through actions.onDismiss. The body lives in
    // RenewHandoffContent, which holds no sheet state of its own.
    HxBottomSheet(onDismiss = actions.onDismiss, testTag = "sheet_renew_handoff") {
        RenewHandoffContent(state = state, actions = actions)
    }
}

/**
 * Share of the available width the wing mark takes; for example, in a 400dp-wide column the wing
 * is 256dp wide.
 */
private const val WING_WIDTH_FRACTION = 0.64f

/**
 * Public and given a modifier, so the wing-plus-phase body can be placed by its caller. Everything
 * it shows is read from state, and every user choice goes to actions.
 */
@Composable
fun RenewHandoffContent(
    state: RenewHandoffUiState,
    actions: RenewHandoffActions,
    modifier: Modifier = Modifier,
) {
    val motion = Hx.motion
    val haptics = rememberHxHaptics()

    // Keyed on the phase, so the tick fires once each time the phase becomes Renewed, not on every
    // recomposition. Leaving Renewed and entering it again ticks again, and so does a first
    // composition that starts in Renewed.
    LaunchedEffect(state.phase) {
        if (state.phase == HandoffPhase.Renewed) haptics.tick()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The wing sits outside AnimatedContent, so it stays in place and only changes its state
        // while the phase body below it swaps.
        HandoffWing(state = state)

        // Each phase swaps in with the status-swap transition.
        AnimatedContent(
            targetState = state.phase,
            transitionSpec = { VeldarioMotion.statusSwap(motion) },
            label = "renewHandoffPhase",
        ) { phase ->
            Column(verticalArrangement = Arrangement.spacedBy(HxSpace.md)) {
                // Branches switch on the lambda's phase, not on state.phase. During a transition
                // the outgoing body keeps its old phase while still reading the current state and
                // actions.
                when (phase) {
                    HandoffPhase.Ready -> ReadyContent(state = state, actions = actions)
                    HandoffPhase.Checking -> CheckingContent()
                    HandoffPhase.Renewed -> RenewedContent(state = state, actions = actions)
                    HandoffPhase.NotYet -> NotYetContent(actions = actions)
                }
            }
        }
    }
}

/**
 * The wing mark showing the handoff phase; a locked service shows as disabled in the ready and
 * not-yet phases.
 */
@Composable
private fun HandoffWing(state: RenewHandoffUiState) {
    val service = state.service
    // A null service counts as not blocked, so with no service the ready and not-yet phases show
    // Disconnected rather than Disabled. Any one of expired, out of data or disabled is enough to
    // block.
    val blocked = service != null && (service.expired || service.outOfData || service.disabled)
    val wingState = when (state.phase) {
        HandoffPhase.Ready -> if (blocked) VeldarioWingState.Disabled else VeldarioWingState.Disconnected
        // Preparing while the renewal is being checked.
        HandoffPhase.Checking -> VeldarioWingState.Preparing
        HandoffPhase.Renewed -> VeldarioWingState.Connected
        HandoffPhase.NotYet -> if (blocked) VeldarioWingState.Disabled else VeldarioWingState.Disconnected
    }
    val systemReduced = rememberWingReducedMotion()
    // Ready and NotYet always hold the wing still. Checking and Renewed animate unless system or
    // UI reduced motion is on.
    val stillPhase = state.phase == HandoffPhase.Ready || state.phase == HandoffPhase.NotYet
    Box(
        modifier = Modifier.fillMaxWidth().testTag("renew_handoff_wing"),
        contentAlignment = Alignment.Center,
    ) {
        VeldarioWingMark(
            state = wingState,
            // Held still in the still phases, under system reduced motion, or with the UI
            // reduce-motion setting on.
            reducedMotion = stillPhase || systemReduced || Hx.motion.reduceMotion,
            showStage = true,
            modifier = Modifier.fillMaxWidth(WING_WIDTH_FRACTION),
        )
    }
}

/**
 * A polite live region lets accessibility services announce the new title and message after each
 * phase swap without cutting off current speech. The title is marked as a heading, takes the
 * tone's colour when a tone is given and otherwise textStrong, and a null message drops the second
 * line.
 */
@Composable
private fun PhaseTitle(title: String, message: String?, tone: HxTone? = null) {
    val colors = Hx.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = Hx.type.headline,
            color = tone?.let { colors.tone(it) } ?: colors.textStrong,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        message?.let {
            Text(
                text = it,
                style = Hx.type.body,
                color = colors.textMuted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// --- Phase: ready-to-send ----------------------------------------------------------------------

@Composable
private fun ReadyContent(state: RenewHandoffUiState, actions: RenewHandoffActions) {
    // Close function of the enclosing sheet. Actions that leave the app are passed into it instead
    // of being called directly.
    val hxClose = LocalHxSheetClose.current
    val colors = Hx.colors

    // The ready phase uses the general renew label and no message line.
    PhaseTitle(title = AppCopy.renew.text(), message = null)

    // The service row appears only when a service is known. The weighted column takes the space
    // between ring and pill, so a long name wraps to at most two lines instead of pushing the pill
    // aside.
    state.service?.let { service ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = HxSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            // Drawn smaller here (heroTouch minus sm) than the heroTouch plus xxxl ring of the
            // renewed phase.
            ServiceRing(
                service = service,
                size = HxSize.heroTouch - HxSpace.sm,
                stroke = HxSpace.xs,
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
                Text(text = service.name, style = Hx.type.title, color = colors.textStrong, maxLines = 2)
                Text(text = service.facts(), style = Hx.type.bodySmall, color = colors.textMuted)
            }
            HxStatusPill(text = service.statusWord(), tone = service.tone)
        }
    }

    // The step texts depend on whether a subscription id exists (it is null with no service) and
    // on which route comes first.
    StepList(
        steps = RenewCopy.steps(subscriptionId = state.service?.subscriptionId, websiteFirst = state.websiteFirst)
            .map { it.text() },
    )

    // Caution note shown only while state reports waiting for payment.
    if (state.waitingForPayment) {
        Row(
            modifier = Modifier.fillMaxWidth().testTag("renew_handoff_waiting"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            HxStatusDot(tone = HxTone.Caution)
            Text(text = RenewCopy.waitingNote.text(), style = Hx.type.bodySmall, color = colors.caution)
        }
    }

    Spacer(Modifier.height(HxSpace.xs))
    // Telegram and website are wrapped in the sheet close, while onCheckRenewal is handed over
    // as-is.
    RenewChoices(
        websiteFirst = state.websiteFirst,
        onTelegram = { hxClose(actions.onOpenTelegram) },
        onWebsite = { hxClose(actions.onOpenWebsite) },
        telegramTag = "renew_handoff_telegram",
        websiteTag = "renew_handoff_website",
        onCheck = actions.onCheckRenewal,
        checkTag = "renew_handoff_check_renewal",
    )

    // In-app payment, offered only when the wallet is enabled.
    if (state.walletEnabled) {
        // In-app payment also goes through the sheet close, like the other routes that leave the
        // sheet.
        HxButton(
            text = RenewCopy.payInApp.text(),
            onClick = { hxClose(actions.onPayInApp) },
            modifier = Modifier.fillMaxWidth(),
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Medium,
            testTag = "renew_handoff_wallet",
        )
    }

    // The route hint is shown only when a renewal handoff is available.
    if (RenewHandoff.available) {
        // Hint text follows the route order: the website-first note when websiteFirst is set,
        // otherwise the Telegram fallback note.
        Text(
            text = (if (state.websiteFirst) RenewCopy.websiteFirst else RenewCopy.telegramFallback).text(),
            style = Hx.type.caption,
            color = colors.textFaint,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// --- Phase: checking payment -------------------------------------------------------------------

/** Shown while the renewal is being checked; the wing above shows the preparing state. */
@Composable
private fun CheckingContent() {
    // The only phase without buttons, so the bottom padding is the only space below its title.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("renew_handoff_checking").padding(bottom = HxSpace.xl),
    ) {
        PhaseTitle(
            title = RenewCopy.checkingTitle.text(),
            message = RenewCopy.checkingMessage.text(),
        )
    }
}

// --- Phase: renewed ----------------------------------------------------------------------------

@Composable
private fun RenewedContent(state: RenewHandoffUiState, actions: RenewHandoffActions) {
    val hxClose = LocalHxSheetClose.current
    // Read once so that building the message and resolving it use the same language.
    val lang = currentLanguage
    val service = state.service
    Column(
        modifier = Modifier.fillMaxWidth().testTag("renew_handoff_renewed"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.lg),
    ) {
        PhaseTitle(
            title = RenewCopy.renewedTitle.text(),
            message = renewedMessage(state = state, lang = lang).resolve(lang),
            tone = HxTone.Verified,
        )

        // The renewed service's ring and facts.
        if (service != null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            ) {
                ServiceRing(
                    service = service,
                    size = HxSize.heroTouch + HxSpace.xxxl,
                )
                Text(
                    text = service.facts(),
                    style = Hx.type.bodyStrong,
                    color = Hx.colors.text,
                )
            }
        }

        HxButton(
            text = RenewCopy.renewedDone.text(),
            onClick = { hxClose(actions.onDone) },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = HxIcons.check,
            testTag = "renew_handoff_done",
        )
    }
}

/**
 * Picks one of four templates by which amounts are present. For example, addedDays = 30 with
 * addedDataBytes = null gives renewedDays with the formatted days and the name, and both null
 * gives renewedGeneric. Days and data are built as Copy values in both languages, but the name is
 * a plain string: the service name, or the app name resolved only in lang.
 */
private fun renewedMessage(state: RenewHandoffUiState, lang: AppLanguage): Copy {
    val name = state.service?.name ?: AppCopy.appName.resolve(lang)
    val days = state.addedDays?.let {
        Copy(
            fa = HxFormat.days(it, AppLanguage.Fa),
            en = HxFormat.days(it, AppLanguage.En),
        )
    }
    val data = state.addedDataBytes?.let {
        Copy(
            fa = HxFormat.dataSize(it, AppLanguage.Fa),
            en = HxFormat.dataSize(it, AppLanguage.En),
        )
    }
    return when {
        days != null && data != null ->
            RenewCopy.renewedBoth.with("days" to days, "data" to data, "name" to name)
        days != null -> RenewCopy.renewedDays.with("days" to days, "name" to name)
        data != null -> RenewCopy.renewedData.with("data" to data, "name" to name)
        else -> RenewCopy.renewedGeneric.with("name" to name)
    }
}

// --- Phase: not yet renewed --------------------------------------------------------------------

@Composable
private fun NotYetContent(actions: RenewHandoffActions) {
    val hxClose = LocalHxSheetClose.current
    Column(
        modifier = Modifier.fillMaxWidth().testTag("renew_handoff_not_yet"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        PhaseTitle(
            title = RenewCopy.notYetTitle.text(),
            message = RenewCopy.notYetMessage.text(),
            tone = HxTone.Caution,
        )
        // Calls onCheckAgain directly without the sheet close, unlike the Telegram and close
        // buttons below.
        HxButton(
            text = RenewCopy.checkAgain.text(),
            onClick = actions.onCheckAgain,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
            style = HxButtonStyle.Tonal,
            leadingIcon = HxIcons.refresh,
            testTag = "renew_handoff_check_again",
        )
        // Uses the same "renew_handoff_telegram" tag as the ready phase's Telegram choice, so one
        // tag finds the Telegram route in either phase.
        if (RenewHandoff.available) {
            HxButton(
                text = RenewCopy.backToTelegram.text(),
                onClick = { hxClose(actions.onOpenTelegram) },
                modifier = Modifier.fillMaxWidth(),
                style = HxButtonStyle.Outline,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.telegram,
                testTag = "renew_handoff_telegram",
            )
        }
        // Passes an empty action to the sheet close, so closing here runs no further callback of
        // its own.
        HxButton(
            text = AppCopy.close.text(),
            onClick = { hxClose { } },
            modifier = Modifier.fillMaxWidth(),
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Medium,
            testTag = "renew_handoff_close",
        )
    }
}
