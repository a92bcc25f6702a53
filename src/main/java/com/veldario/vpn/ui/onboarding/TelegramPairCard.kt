/*
 * Renders the card for signing in through Telegram and picks one of three bodies from the state's
 * stage: a waiting body with the code, countdown and actions, a signing-in body with a progress
 * bar, and a start body for every other stage. Every body reads one TelegramPairUiState and
 * reports taps through TelegramPairActions. The card keeps no pairing state of its own apart from
 * the saveable open flag of the other-device panel. outcomeOf and noticeOf turn stages and notices
 * into a tone and copy, and PairNote draws them; the other-device panel derives an approve URL, a
 * QR bitmap and a start command from the start payload.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection

import com.veldario.vpn.core.network.TelegramPairContract
import com.veldario.vpn.ui.account.ConfirmingButton
import com.veldario.vpn.ui.components.QrCodeBitmapFactory
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxLinearProgress
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.shell.TelegramPairNotice
import com.veldario.vpn.ui.shell.TelegramPairStage

/**
 * QR_PIXELS is the bitmap resolution asked of the QR factory. QR_SIDE is the size on screen, three
 * heroTouch units, so the bitmap is scaled to that size whatever the density.
 */
private const val QR_PIXELS = 512
private val QR_SIDE = HxSize.heroTouch * 3

// At or under this many seconds left an early "new code" is offered.
private const val NEW_CODE_OFFER_SECONDS = 120L

/**
 * The sign-in-with-Telegram card, driven by [TelegramPairUiState] and [TelegramPairActions].
 */
@Composable
fun TelegramPairCard(
    state: TelegramPairUiState,
    actions: TelegramPairActions,
    modifier: Modifier = Modifier,
    /**
     * When true the start button wears the primary style; otherwise it is tonal.
     */
    leadWithStart: Boolean = true,
) {
    HxCard(modifier.fillMaxWidth(), testTag = "sign_in_telegram_card") {
        Column(
            verticalArrangement = Arrangement.spacedBy(HxSpace.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading is drawn in every stage; only the body beneath it changes.
            CardHeading(HxIcons.telegram, OnboardingCopy.withTelegram.text())
            // Waiting and SigningIn get their own bodies. Requesting, Rejected, Closed, Expired,
            // Blocked, Unavailable and any other stage fall to StartBody, which tells them apart
            // itself.
            when (state.stage) {
                TelegramPairStage.Waiting -> WaitingBody(state, actions)
                TelegramPairStage.SigningIn -> SigningInBody()
                else -> StartBody(state, actions, leadWithStart)
            }
        }
    }
}

/**
 * StartBody is a ColumnScope extension so the quiet retry button can centre itself with align
 * inside the card's start-aligned Column.
 */
@Composable
private fun ColumnScope.StartBody(
    state: TelegramPairUiState,
    actions: TelegramPairActions,
    leadWithStart: Boolean,
) {
    Text(
        TelegramPairCopy.sentence.text(),
        color = Hx.colors.textMuted,
        style = Hx.type.bodySmall,
    )
    // The Triple is destructured into tone, title copy and message copy, and stages with no
    // outcome return null and draw no note. For example, Blocked gives an Alert note built from
    // blockedTitle and blocked.
    outcomeOf(state.stage)?.let { (tone, title, message) ->
        PairNote(tone, title.text(), message.text(), "sign_in_telegram_outcome")
    }
    if (state.stage == TelegramPairStage.Unavailable) {
        // Pairing is unavailable: offer adding the link when allowed, plus a quiet retry.
        if (state.canAddLink) {
            HxButton(
                TelegramPairCopy.addLink.text(),
                actions.onAddLink,
                modifier = Modifier.fillMaxWidth(),
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.link,
                testTag = "sign_in_telegram_add_link",
            )
        }
        HxButton(
            TelegramPairCopy.tryAgain.text(),
            actions.onStart,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            testTag = "sign_in_telegram",
        )
        // This early return skips the notice and the start button, so in Unavailable any
        // state.notice is not shown.
        return
    }
    // Passing waiting = false makes a Network notice use networkFailed instead of networkWaiting.
    noticeOf(state.notice, waiting = false)?.let { (tone, message) ->
        PairNote(tone, null, message.text(), "sign_in_telegram_notice")
    }
    // Terminal-but-retryable outcomes recover through a new code, and the action says so.
    val retry = state.stage == TelegramPairStage.Rejected ||
        state.stage == TelegramPairStage.Closed ||
        state.stage == TelegramPairStage.Expired
    // Rejected, Closed and Expired show the newCode label, and every other stage shows start; for
    // example, Blocked shows start under its Alert note. loading is true only in Requesting, so
    // this same button shows progress once a request is under way.
    HxButton(
        (if (retry) TelegramPairCopy.newCode else TelegramPairCopy.start).text(),
        actions.onStart,
        modifier = Modifier.fillMaxWidth(),
        style = if (leadWithStart) HxButtonStyle.Primary else HxButtonStyle.Tonal,
        leadingIcon = HxIcons.telegram,
        loading = state.stage == TelegramPairStage.Requesting,
        testTag = "sign_in_telegram",
    )
}

/**
 * WaitingBody is not a Column of its own: its children go into the caller's Column and take that
 * Column's md spacing. Only the code panel at the top is wrapped in its own surface.
 */
@Composable
private fun WaitingBody(state: TelegramPairUiState, actions: TelegramPairActions) {
    val colors = Hx.colors
    // The language is read once here and passed to the duration formatter for the countdown text.
    val language = currentLanguage
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .hxSurface(HxLevel.High, HxShapes.control)
            .padding(horizontal = HxSpace.lg, vertical = HxSpace.md),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            TelegramPairCopy.codeLabel.text(),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
        // A null displayCode shows as empty text. The text direction is forced to left-to-right so
        // the code keeps its order inside right-to-left languages.
        Text(
            state.displayCode.orEmpty(),
            color = colors.textStrong,
            style = Hx.type.headline.copy(textDirection = TextDirection.Ltr),
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("sign_in_telegram_code"),
        )
        // Countdown of the code's remaining validity.
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.testTag("sign_in_telegram_countdown"),
        ) {
            Icon(
                HxIcons.timer,
                contentDescription = null,
                modifier = Modifier.size(HxSize.iconSmall),
                tint = colors.textFaint,
            )
            val remaining = state.remainingSeconds
            Text(
                if (remaining != null && remaining > 0) {
                    // The seconds are multiplied by 1000 before formatting, so 90 seconds is
                    // passed as 90000 milliseconds, and the result is wrapped in ltr for
                    // mixed-direction text. A value of zero or below also falls through to the
                    // checking text.
                    TelegramPairCopy.validFor
                        .with("time" to HxFormat.ltr(HxFormat.duration(remaining * 1000, language)))
                        .text()
                } else {
                    // No remaining time known: show "checking" instead of a countdown.
                    TelegramPairCopy.checking.text()
                },
                color = colors.textMuted,
                style = Hx.type.caption,
            )
        }
    }
    // networkTrouble overrides any other notice. With notice RateLimited and networkTrouble true,
    // the network note appears in place of the rate-limit note, and waiting = true picks the
    // networkWaiting copy.
    val waitingNotice = if (state.networkTrouble) TelegramPairNotice.Network else state.notice
    noticeOf(waitingNotice, waiting = true)?.let { (tone, message) ->
        PairNote(tone, null, message.text(), "sign_in_telegram_notice")
    }
    // The polite live region lets accessibility services announce the waiting text without
    // interrupting speech that is already under way.
    Text(
        TelegramPairCopy.waiting.text(),
        color = colors.text,
        style = Hx.type.bodySmall,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
    HxButton(
        TelegramPairCopy.openTelegram.text(),
        actions.onOpenTelegram,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = HxIcons.telegram,
        testTag = "sign_in_telegram_open",
    )
    // Connecting directly is offered only when the state allows it.
    if (state.canConnect) {
        // While connecting is true the button is disabled and shows loading, so repeated taps do
        // not fire onConnect again.
        HxButton(
            TelegramPairCopy.connectWithVeldario.text(),
            actions.onConnect,
            modifier = Modifier.fillMaxWidth(),
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.connect,
            enabled = !state.connecting,
            loading = state.connecting,
            testTag = "sign_in_telegram_connect",
        )
    }
    Text(
        TelegramPairCopy.telegramHint.text(),
        color = colors.textMuted,
        style = Hx.type.bodySmall,
    )
    // OtherDevice draws nothing when the start payload is missing or fails the payload check.
    OtherDevice(state, actions)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The early new code appears only once the remaining time is short.
        val remaining = state.remainingSeconds
        // Only an upper bound is checked. With 121 seconds the button is hidden, with 120 it
        // shows, and zero or negative values also show it; a null remaining time hides it.
        if (remaining != null && remaining <= NEW_CODE_OFFER_SECONDS) {
            // This uses the same onStart callback as the start button, so an early new code is
            // requested in the same way as a first one.
            HxButton(
                TelegramPairCopy.newCode.text(),
                actions.onStart,
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Small,
                testTag = "sign_in_telegram_new_code",
            )
        }
        // Cancel is offered in every waiting state, whatever the remaining time.
        HxButton(
            TelegramPairCopy.cancel.text(),
            actions.onCancel,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            testTag = "sign_in_telegram_cancel",
        )
    }
}

/** The "Use another device?" affordance: disclosed, QR + command, copy with confirm. */
@Composable
private fun OtherDevice(state: TelegramPairUiState, actions: TelegramPairActions) {
    // Only a payload that passes the start-payload check is rendered.
    val payload = state.startPayload?.takeIf(TelegramPairContract::isStartPayload)
        ?: return
    // rememberSaveable keeps the open flag across recreation. state.otherDeviceOpen only seeds the
    // first value, so later changes to it do not move expanded.
    var expanded by rememberSaveable { mutableStateOf(state.otherDeviceOpen) }
    // The trigger only flips the local expanded flag and calls no action.
    HxButton(
        TelegramPairCopy.otherDevice.text(),
        { expanded = !expanded },
        modifier = Modifier.fillMaxWidth(),
        style = HxButtonStyle.Ghost,
        size = HxButtonSize.Small,
        leadingIcon = HxIcons.scanQr,
        testTag = "sign_in_telegram_other_device",
    )
    // The panel's entrance: a vertical growth under the trigger, eased in and out on the shared
    // curves. Reduced motion replaces the spatial move with a plain fade.
    val policy = Hx.motion
    // Reduced motion swaps the expand and shrink movement for a short fade alone. Otherwise the
    // fade and the size change share the same medium curve in each direction.
    AnimatedVisibility(
        visible = expanded,
        enter = if (policy.reduceMotion) {
            fadeIn(VeldarioMotion.micro())
        } else {
            fadeIn(VeldarioMotion.mediumIn()) + expandVertically(VeldarioMotion.mediumIn())
        },
        exit = if (policy.reduceMotion) {
            fadeOut(VeldarioMotion.micro())
        } else {
            fadeOut(VeldarioMotion.mediumOut()) + shrinkVertically(VeldarioMotion.mediumOut())
        },
    ) {
        // The payload passed here has already passed the check, but the panel can still draw
        // nothing if the URL or command cannot be derived.
        TelegramPairOtherDevicePanel(payload, actions.onCopyCommand)
    }
}

/**
 * The QR + copyable `/start` command for a second device. Takes the payload explicitly — the
 * approve URL and Telegram's command are both derived from it here.
 */
@Composable
fun TelegramPairOtherDevicePanel(
    startPayload: String,
    onCopyCommand: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A payload without an approve URL or a start command renders nothing.
    val approveUrl = TelegramPairContract.approveUrl(startPayload) ?: return
    // The command is shown in the selectable text and is also what the copy button passes to
    // onCopyCommand. The button's click lambda is remembered per callback and command, so it is
    // rebuilt only when either of them changes.
    val command = TelegramPairContract.startCommand(startPayload) ?: return
    val colors = Hx.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Built once per approve URL; if building fails the skeleton stays in its place.
        val qr = remember(approveUrl) {
            // runCatching turns any exception from the factory into null. Because remember is
            // keyed on approveUrl, a failed build stays null until the URL changes.
            runCatching { QrCodeBitmapFactory.create(approveUrl, QR_PIXELS) }.getOrNull()
        }
        // The code sits on a padded textStrong backing.
        Box(
            modifier = Modifier
                .background(colors.textStrong, HxShapes.card)
                .padding(HxSpace.md),
            contentAlignment = Alignment.Center,
        ) {
            // The image and the skeleton both take QR_SIDE, so the backing keeps the same size
            // whether or not the bitmap exists.
            if (qr != null) {
                Image(
                    bitmap = qr,
                    contentDescription = TelegramPairCopy.qrDescription.text(),
                    modifier = Modifier.size(QR_SIDE).testTag("sign_in_telegram_qr"),
                )
            } else {
                HxSkeleton(Modifier.size(QR_SIDE), HxShapes.control)
            }
        }
        Text(
            TelegramPairCopy.otherDeviceQr.text(),
            color = colors.textMuted,
            style = Hx.type.caption,
            textAlign = TextAlign.Center,
        )
        // Prose around the command, naming the bot.
        Text(
            TelegramPairCopy.otherDeviceCommand
                .with("bot" to HxFormat.ltr("@example_helper"))
                .text(),
            color = colors.text,
            style = Hx.type.bodySmall,
            modifier = Modifier.fillMaxWidth(),
        )
        // SelectionContainer lets the user select the command by hand as well as copy it with the
        // button. The forced left-to-right direction keeps the slash and payload in order.
        SelectionContainer {
            Text(
                command,
                color = colors.textStrong,
                style = Hx.type.bodyStrong.copy(textDirection = TextDirection.Ltr),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .hxSurface(HxLevel.High, HxShapes.control)
                    .padding(HxSpace.sm)
                    .testTag("sign_in_telegram_command"),
            )
        }
        // Copy button with a confirming label.
        ConfirmingButton(
            label = TelegramPairCopy.copy.text(),
            doneLabel = TelegramPairCopy.copied.text(),
            onClick = remember(onCopyCommand, command) { { onCopyCommand(command) } },
            modifier = Modifier.fillMaxWidth(),
            size = HxButtonSize.Small,
            testTag = "sign_in_telegram_copy",
        )
    }
}

@Composable
private fun SigningInBody() {
    // The test tag on this column marks the signing-in stage for UI tests.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("sign_in_telegram_signing_in"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            TelegramPairCopy.signingIn.text(),
            color = Hx.colors.textStrong,
            style = Hx.type.bodyStrong,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        // No progress value is passed, and the content description reuses the signingIn copy so it
        // matches the visible text.
        HxLinearProgress(null, height = HxSpace.xs, contentDescription = TelegramPairCopy.signingIn.text())
    }
}

/**
 * An inline state note: a tone icon, an optional title and the message, announced politely.
 */
@Composable
private fun PairNote(
    tone: HxTone,
    title: String?,
    message: String,
    testTag: String,
) {
    val colors = Hx.colors
    // The whole row is one polite live region, so the title and message are announced together
    // when a note appears. The icon has a null description and adds nothing to the announcement.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.toneSoft(tone), HxShapes.control)
            .padding(HxSpace.md)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            noteIcon(tone),
            contentDescription = null,
            modifier = Modifier.size(HxSize.iconMedium),
            tint = colors.tone(tone),
        )
        // weight(1f) gives the text the width left over after the icon, so long messages wrap
        // instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            if (title != null) {
                Text(title, color = colors.textStrong, style = Hx.type.label)
            }
            Text(message, color = colors.text, style = Hx.type.bodySmall)
        }
    }
}

/**
 * Alert maps to the error icon and Caution to the warning icon. Every other tone, such as the Idle
 * used for Unavailable, gets the about icon.
 */
private fun noteIcon(tone: HxTone): ImageVector = when (tone) {
    HxTone.Alert -> HxIcons.error
    HxTone.Caution -> HxIcons.warning
    else -> HxIcons.about
}

/**
 * Rejected, Closed and Expired are Caution, Blocked is Alert and Unavailable is Idle. Waiting,
 * SigningIn, Requesting and any other stage return null and draw no outcome note.
 */
private fun outcomeOf(stage: TelegramPairStage): Triple<HxTone, Copy, Copy>? = when (stage) {
    TelegramPairStage.Rejected -> Triple(
        HxTone.Caution,
        TelegramPairCopy.rejectedTitle,
        TelegramPairCopy.rejected,
    )
    TelegramPairStage.Closed -> Triple(
        HxTone.Caution,
        TelegramPairCopy.closedTitle,
        TelegramPairCopy.closed,
    )
    TelegramPairStage.Expired -> Triple(
        HxTone.Caution,
        TelegramPairCopy.expiredTitle,
        TelegramPairCopy.expired,
    )
    TelegramPairStage.Blocked -> Triple(
        HxTone.Alert,
        TelegramPairCopy.blockedTitle,
        TelegramPairCopy.blocked,
    )
    TelegramPairStage.Unavailable -> Triple(
        HxTone.Idle,
        TelegramPairCopy.unavailableTitle,
        TelegramPairCopy.unavailable,
    )
    else -> null
}

/**
 * The when has no else branch, so it must cover every TelegramPairNotice value plus null to
 * compile. Only Network depends on waiting: for example, a Network notice gives networkWaiting
 * while waiting and networkFailed otherwise.
 */
private fun noticeOf(notice: TelegramPairNotice?, waiting: Boolean): Pair<HxTone, Copy>? = when (notice) {
    null -> null
    TelegramPairNotice.RateLimited -> HxTone.Caution to TelegramPairCopy.rateLimited
    TelegramPairNotice.Network -> HxTone.Caution to
        if (waiting) TelegramPairCopy.networkWaiting else TelegramPairCopy.networkFailed
    TelegramPairNotice.Failed -> HxTone.Alert to TelegramPairCopy.failed
}
