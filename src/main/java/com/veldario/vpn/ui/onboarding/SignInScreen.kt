/*
 * Renders the onboarding sign-in step from a SignInUiState snapshot and sends user gestures back
 * out through the SignInActions callbacks. SignInScreen stacks its sections in a fixed order: the
 * wing artwork, an optional heading block, a load-failure banner, a message banner, the account
 * cards and a back-to-link button. Each section gets a rising hxRise index. The wing tone, wing
 * state, glow and failure banner all switch on the same loadFailed flag, so they change together.
 * EmailCard keeps the typed address and an invalid flag in saveable local state and calls
 * actions.onEmail only with an address that authEmailForSubmit accepts.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxBannerAction
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTextField
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxTopBar
import com.veldario.vpn.ui.screens.authEmailForSubmit
import com.veldario.vpn.ui.wing.VeldarioWingMark
import com.veldario.vpn.ui.wing.VeldarioWingState
import com.veldario.vpn.ui.wing.rememberWingReducedMotion

/**
 * This is hint text only and never becomes the field value, so an untouched field stays empty and
 * its submit button stays disabled.
 */
private const val EMAIL_PLACEHOLDER = "name@example.com"

/**
 * Sign-in screen. A Veldario account gets a Telegram pairing card and an email
 * card. A load failure renders as an inline banner. When `fromWelcome` is true,
 * a top bar with a back button and the `OnboardingCopy.useLinkInstead` ghost
 * action are added.
 */
@Composable
fun SignInScreen(
    state: SignInUiState,
    actions: SignInActions,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    // The design-system motion flag wins; rememberWingReducedMotion is consulted only when that
    // flag is off, so either source can turn the wing animation off.
    val reduceMotion = if (Hx.motion.reduceMotion) true else rememberWingReducedMotion()
    // The caution glow is shown only while loadFailed is true, and null leaves the scaffold with
    // no glow. The top bar exists only when fromWelcome is set, which is why the in-page heading
    // below is skipped in that case.
    GateScaffold(
        testTag = "screen_sign_in",
        modifier = modifier,
        glowTone = if (state.loadFailed) HxTone.Caution else null,
        verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
        topBar = if (state.fromWelcome) {
            {
                HxTopBar(
                    title = OnboardingCopy.signInTitle.text(),
                    onBack = actions.onBack,
                    backLabel = AppCopy.back.text(),
                )
            }
        } else null,
    ) {
        // The stage tone follows the same rule as the glow: Caution after a failed load and
        // Working otherwise.
        WingStage(
            width = HxSize.splashWing,
            tone = if (state.loadFailed) HxTone.Caution else HxTone.Working,
            lightLevel = 0.80f,
        ) {
            // widthIn caps the mark at the stage width minus HxSpace.giant, which leaves a margin
            // inside the stage, while fillMaxWidth still lets it shrink on narrow screens.
            VeldarioWingMark(
                modifier = Modifier
                    .widthIn(max = HxSize.splashWing - HxSpace.giant)
                    .fillMaxWidth(),
                state = if (state.loadFailed) VeldarioWingState.Error else VeldarioWingState.Disconnected,
                reducedMotion = reduceMotion,
            )
        }

        // When the brand has no Veldario account and there is no top bar, the screen shows no
        // title at all, only the wing, the banners and the link button.
        if (AppBrand.current.veldarioAccount) {
            // The heading and the sentence are grouped in their own column, so
            // the gap is `xs` inside the unit and `stack` around it. Without a
            // top bar the heading has to be shown here.
            Column(
                modifier = Modifier.fillMaxWidth().hxRise(1),
                verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (!state.fromWelcome) {
                    Text(
                        text = OnboardingCopy.signInTitle.text(),
                        modifier = Modifier.semantics { heading() },
                        color = colors.textStrong,
                        style = Hx.type.headline,
                        textAlign = TextAlign.Center,
                    )
                }
                Text(
                    text = OnboardingCopy.signInSentence.text(),
                    color = colors.textMuted,
                    textAlign = TextAlign.Center,
                    style = Hx.type.body,
                )
            }
        }

        // Offline is checked first, so it overrides everything else. For example, online=false
        // with hasStoredSession=true gives the networkOffline title, the signInOffline message,
        // Caution tone and the offline icon; the stored session is ignored. If online on an
        // account brand with a stored session, the banner shows signInFailedTitle,
        // signInFailedSession, Alert tone and panelOffline.
        if (state.loadFailed) {
            // Offline is told apart from an account problem.
            HxBanner(
                title = when {
                    !state.online -> AppCopy.networkOffline.text()
                    AppBrand.current.veldarioAccount -> OnboardingCopy.signInFailedTitle.text()
                    else -> OnboardingCopy.loadFailedTitle.text()
                },
                message = when {
                    !state.online -> OnboardingCopy.signInOffline.text()
                    // Brands without a Veldario account fall back to a generic load message. Only
                    // account brands tell a stored session apart from a fresh sign-in.
                    !AppBrand.current.veldarioAccount -> OnboardingCopy.loadFailedMessage.text()
                    // This branch is reached only when online and on an account brand.
                    state.hasStoredSession -> OnboardingCopy.signInFailedSession.text()
                    else -> OnboardingCopy.signInFailedFresh.text()
                },
                tone = if (state.online) HxTone.Alert else HxTone.Caution,
                icon = if (state.online) HxIcons.panelOffline else HxIcons.offline,
                modifier = Modifier.hxRise(2),
                primary = HxBannerAction(
                    label = AppCopy.retry.text(),
                    onClick = actions.onRetry,
                    testTag = "sign_in_retry",
                ),
                announce = true,
            )
        }

        // Null, empty and whitespace-only messages are all skipped. This banner has no retry
        // action and can appear together with the failure banner.
        if (!state.message.isNullOrBlank()) {
            HxBanner(
                title = state.message,
                message = null,
                icon = HxIcons.about,
                tone = HxTone.Working,
                announce = true,
                testTag = "sign_in_message",
            )
        }

        if (AppBrand.current.veldarioAccount) {
            // leadWithStart is the inverse of loadFailed, so the card receives false whenever the
            // retry banner is on screen.
            TelegramPairCard(
                state = state.pair,
                actions = actions.pair,
                modifier = Modifier.hxRise(3),
                leadWithStart = !state.loadFailed,
            )
            // EmailCard receives the whole state and actions, but it reads only busy and onEmail.
            EmailCard(state, actions, Modifier.hxRise(4))
        }

        // Leads back to the link path when the user came from the welcome screen.
        if (state.fromWelcome) {
            // This button uses the same onBack callback as the top bar's back arrow, so both leave
            // the screen the same way.
            HxButton(
                text = OnboardingCopy.useLinkInstead.text(),
                onClick = actions.onBack,
                modifier = Modifier.hxRise(5),
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.link,
                testTag = "sign_in_use_link",
            )
        }
    }
}

/**
 * Asks for a sign-in link by email. A malformed address is rejected here and
 * is not sent.
 */
@Composable
private fun EmailCard(state: SignInUiState, actions: SignInActions, modifier: Modifier = Modifier) {
    // rememberSaveable keeps the text and the error flag across configuration changes. Both start
    // empty and false.
    var value by rememberSaveable { mutableStateOf("") }
    var invalid by rememberSaveable { mutableStateOf(false) }
    // A null result from authEmailForSubmit counts as rejection and sets invalid, and nothing is
    // sent. This lambda does not check busy itself; the button's enabled flag and the onSend guard
    // do that.
    val submit = {
        val email = authEmailForSubmit(value)
        if (email == null) invalid = true else actions.onEmail(email)
    }
    HxCard(modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(HxSpace.md),
            horizontalAlignment = Alignment.Start,
        ) {
            CardHeading(icon = HxIcons.send, text = OnboardingCopy.withEmail.text())
            // Each edit is trimmed, so typing "a " leaves "a" and a pasted padded address arrives
            // trimmed. Every edit also clears invalid, so the error disappears as soon as the user
            // types.
            HxTextField(
                value = value,
                onValueChange = {
                    value = it.trim()
                    invalid = false
                },
                label = OnboardingCopy.emailLabel.text(),
                placeholder = EMAIL_PLACEHOLDER,
                helper = OnboardingCopy.emailHelper.text(),
                error = if (invalid) OnboardingCopy.emailInvalid.text() else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(
                    onSend = { if (value.isNotBlank() && !state.busy) submit() },
                ),
                testTag = "sign_in_email",
            )
            // The button is disabled while busy, which blocks a second tap from submitting again
            // while a request is in flight.
            HxButton(
                text = OnboardingCopy.emailSubmit.text(),
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.send,
                enabled = value.isNotBlank() && !state.busy,
                loading = state.busy,
                testTag = "sign_in_email_submit",
            )
        }
    }
}

/** Card header: an icon and a title marked as a heading. */
@Composable
fun CardHeading(icon: ImageVector, text: String) {
    val colors = Hx.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // contentDescription is null because the title next to the icon already names the card.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(HxSize.iconMedium), tint = colors.accentText)
        // Heading semantics let screen-reader users jump between cards by heading.
        Text(
            text = text,
            modifier = Modifier.semantics { heading() },
            color = colors.textStrong,
            style = Hx.type.title,
        )
    }
}
