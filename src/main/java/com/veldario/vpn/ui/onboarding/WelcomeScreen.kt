/*
 * Builds the onboarding welcome screen from a WelcomeUiState and sends every tap to a callback in
 * WelcomeActions, so the screen itself decides nothing beyond layout. A top bar holds the wordmark
 * and a Later button. The body stacks the hero wing, a heading block with an optional offline
 * pill, an animated clipboard offer, an optional gift card and the have-link button. Brand flags
 * decide whether a collapsible no-link section and a sign-in button appear. The only state held
 * here is the saveable open flag of the no-link section. ClipboardOffer shows a found link only
 * through maskedLink, which reduces it to its host.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxWordmark
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.hxSharedBounds
import com.veldario.vpn.ui.design.HxSharedScope
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxToneSurface
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.store.GiftOfferCard
import com.veldario.vpn.ui.wing.VeldarioWing
import com.veldario.vpn.ui.wing.VeldarioWingState
import com.veldario.vpn.ui.wing.rememberWingReducedMotion

import java.net.URI

/**
 * Stateless apart from the no-link toggle: it reads `state` and forwards user intent to `actions`,
 * so recomposing with a new WelcomeUiState is the only way to change what it shows.
 */
@Composable
fun WelcomeScreen(
    state: WelcomeUiState,
    actions: WelcomeActions,
    modifier: Modifier = Modifier,
) {
    val c = Hx.colors
    // Read once here and used to switch the wing into its Persian variant.
    val language = currentLanguage
    // The wing honors both the in-app and the system reduced-motion preference.
    val reduced = Hx.motion.reduceMotion || rememberWingReducedMotion()

    // Body children are spaced by HxSpace.md and centered vertically as a group, so a short screen
    // keeps its content in the middle rather than at the top.
    GateScaffold(
        testTag = "screen_welcome",
        modifier = modifier,
        topBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = HxSpace.gutter, top = HxSpace.xs, end = HxSpace.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the wordmark take all free width, which pushes the Later button
                // to the row's end.
                HxWordmark(text(AppCopy.appName), Modifier.weight(1f))
                HxButton(
                    text = text(OnboardingCopy.later),
                    onClick = actions.onLater,
                    style = HxButtonStyle.Ghost,
                    size = HxButtonSize.Small,
                    testTag = "welcome_later",
                )
            }
        },
        verticalArrangement = Arrangement.spacedBy(HxSpace.md, Alignment.CenterVertically),
    ) {
        // The compact hero wing, shown before the actions.
        WingStage(width = HxSize.heroWing, tone = HxTone.Idle, lightLevel = 0.8f) {
            // The wing is fixed to NeedsSubscription and its toggle does nothing; only a tap on
            // the disabled wing acts, calling onAddLink with the clipboard link, which may be null
            // when none was found.
            VeldarioWing(
                state = VeldarioWingState.NeedsSubscription,
                onToggle = {},
                onDisabledTap = { actions.onAddLink(state.clipboardLink) },
                modifier = Modifier
                    .widthIn(max = HxSize.splashWing + HxSpace.xl)
                    .fillMaxWidth()
                    .hxSharedBounds("wing", HxSharedScope.Gate),
                persian = language == AppLanguage.Fa,
                stateDescription = text(OnboardingCopy.welcomeTitle),
                reducedMotion = reduced,
                playIntro = true,
            )
        }

        // The heading block; the hxRise index passed to each element grows down the screen (1 to
        // 6), with the gift card and have-link button sharing 4.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text(OnboardingCopy.welcomeKicker),
                modifier = Modifier.hxRise(1),
                style = Hx.type.caption,
                color = c.accentText,
                textAlign = TextAlign.Center,
            )
            // Marked as a heading so screen readers can jump to it; the same string is also the
            // wing's state description.
            Text(
                text = text(OnboardingCopy.welcomeTitle),
                modifier = Modifier.hxRise(2).semantics { heading() },
                style = Hx.type.headline,
                color = c.textStrong,
                textAlign = TextAlign.Center,
            )
            Text(
                text = text(OnboardingCopy.welcomeSentence),
                modifier = Modifier.hxRise(3),
                style = Hx.type.body,
                color = c.textMuted,
                textAlign = TextAlign.Center,
            )
            // Shown only while the state reports no connection; it does not disable any of the
            // routes below.
            if (!state.online) {
                HxStatusPill(
                    text = text(AppCopy.networkOffline),
                    tone = HxTone.Caution,
                    modifier = Modifier.padding(top = HxSpace.xs),
                    icon = HxIcons.offline,
                )
            }
        }

        // Only the in-app preference is consulted for the two animated sections below, unlike the
        // wing, which also checks the system setting.
        val motion = Hx.motion

        // Clipboard: only when a link was actually found. Only the masked host reaches the view.
        AnimatedVisibility(
            visible = state.clipboardLink != null,
            enter = if (motion.reduceMotion) {
                // Reduced motion keeps a short fade and drops the size change, so layout below
                // jumps instead of sliding.
                fadeIn(VeldarioMotion.micro())
            } else {
                // Fade and vertical expand share the same spec so opacity and height finish
                // together.
                fadeIn(VeldarioMotion.mediumIn()) +
                    expandVertically(VeldarioMotion.mediumIn())
            },
            exit = if (motion.reduceMotion) {
                fadeOut(VeldarioMotion.micro())
            } else {
                // Exit mirrors the enter: fade and shrink on the same spec.
                fadeOut(VeldarioMotion.mediumOut()) +
                    shrinkVertically(VeldarioMotion.mediumOut())
            },
        ) {
            // During the exit animation the content is still composed after the link has become
            // null; orEmpty supplies a non-null string there, which maskedLink renders as the bare
            // ellipsis because it has no host.
            ClipboardOffer(
                link = state.clipboardLink.orEmpty(),
                onAdd = { actions.onAddLink(state.clipboardLink) },
            )
        }

        // Gift offer card, shown only when the state carries one.
        state.gift?.let { gift ->
            GiftOfferCard(
                dataGb = gift.dataGb,
                days = gift.days,
                busy = false,
                linked = state.giftLinked,
                onClaim = actions.onGift,
                modifier = Modifier.hxRise(4),
            )
        }

        // A received link is the primary route.
        HxButton(
            text = text(OnboardingCopy.haveLink),
            onClick = { actions.onAddLink(null) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.xs)
                .hxRise(4),
            leadingIcon = HxIcons.link,
            testTag = "welcome_have_link",
        )

        // The whole no-link section, including the Telegram door, exists only for brands with a
        // bot.
        if (AppBrand.current.hasBot) {
            // Secondary route, hidden until the user opens it; opening it brings the sentence
            // into view.
            var noLinkOpen by rememberSaveable { mutableStateOf(false) }
            // Recomputed on every recomposition so the spoken state always matches noLinkOpen.
            val noLinkState = text(
                if (noLinkOpen) OnboardingCopy.shown else OnboardingCopy.hidden,
            )
            // Remembered so the same requester stays attached to the revealed column across
            // recompositions.
            val reveal = remember { BringIntoViewRequester() }
            HxButton(
                text = text(OnboardingCopy.noLink),
                onClick = { noLinkOpen = !noLinkOpen },
                style = HxButtonStyle.Outline,
                modifier = Modifier
                    .fillMaxWidth()
                    .hxRise(5)
                    .semantics {
                        // Screen readers hear the shown or hidden text instead of reading the
                        // button as a plain action.
                        stateDescription = noLinkState
                        // Exactly one of expand or collapse is exposed, matching the current
                        // state; each lambda returns true to report the action as handled.
                        if (noLinkOpen) {
                            collapse { noLinkOpen = false; true }
                        } else {
                            expand { noLinkOpen = true; true }
                        }
                    },
                testTag = "welcome_no_link",
            )
            AnimatedVisibility(
                visible = noLinkOpen,
                enter = if (motion.reduceMotion) {
                    fadeIn(VeldarioMotion.micro())
                } else {
                    fadeIn(VeldarioMotion.mediumIn()) +
                        expandVertically(VeldarioMotion.mediumIn())
                },
                exit = if (motion.reduceMotion) {
                    fadeOut(VeldarioMotion.micro())
                } else {
                    fadeOut(VeldarioMotion.mediumOut()) +
                        shrinkVertically(VeldarioMotion.mediumOut())
                },
            ) {
                // Bring the revealed doors into view on every transition that settles to Visible;
                // while still expanding, the content is clipped and a request would do nothing.
                val unfolded = transition.currentState == EnterExitState.Visible &&
                    transition.targetState == EnterExitState.Visible
                // Keyed on `unfolded`, so the effect restarts each time it flips; the request runs
                // only on the flip to true, once the enter animation has fully settled.
                LaunchedEffect(unfolded) {
                    if (unfolded) {
                        reveal.bringIntoView()
                    }
                }
                // The requester sits on the whole column, so the sentence and both doors are
                // scrolled into view together.
                Column(
                    modifier = Modifier.bringIntoViewRequester(reveal),
                    verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = text(OnboardingCopy.noLinkSentence),
                        modifier = Modifier.fillMaxWidth(),
                        style = Hx.type.bodySmall,
                        color = c.textMuted,
                        textAlign = TextAlign.Center,
                    )
                    // IntrinsicSize.Min sets the row to the taller button's height, and
                    // fillMaxHeight on both buttons stretches the shorter one to match, e.g. when
                    // one label wraps to two lines.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Two equal doors sharing the row height.
                        HxButton(
                            text = text(OnboardingCopy.freeTest),
                            onClick = actions.onFreeTest,
                            style = HxButtonStyle.Tonal,
                            size = HxButtonSize.Medium,
                            leadingIcon = HxIcons.gift,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            testTag = "welcome_free_test",
                        )
                        // Same weight and fillMaxHeight as the first door, so the two split the
                        // width evenly.
                        HxButton(
                            text = text(OnboardingCopy.buyInTelegram),
                            onClick = actions.onTelegram,
                            style = HxButtonStyle.Tonal,
                            size = HxButtonSize.Medium,
                            leadingIcon = HxIcons.telegram,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            testTag = "welcome_door_telegram",
                        )
                    }
                }
            }
        }

        // Sign-in is offered only for brands whose flag enables it.
        if (AppBrand.current.veldarioAccount) {
            HxButton(
                text = text(OnboardingCopy.haveAccount),
                onClick = actions.onSignIn,
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Medium,
                modifier = Modifier.hxRise(6),
                testTag = "welcome_sign_in",
            )
        }
    }
}

/**
 * A single card row: icon well, a two-line text column and an Add button; onAdd is passed through
 * untouched, so the caller decides which link is added.
 */
@Composable
private fun ClipboardOffer(
    link: String,
    onAdd: () -> Unit,
) {
    val c = Hx.colors
    // The padding sits inside the surface: `hxToneSurface` paints the fill and clips the node to
    // its shape.
    Row(
        Modifier
            .testTag("welcome_clipboard")
            .fillMaxWidth()
            .hxToneSurface(HxTone.Working, HxShapes.card)
            .padding(start = HxSpace.md, top = HxSpace.sm, end = HxSpace.sm, bottom = HxSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative; the link meaning is carried by the text beside it.
        HxIconWell(icon = HxIcons.link, tint = c.accent, background = c.workingSoft)
        // The weight gives the text column the leftover width, so a long host is ellipsized rather
        // than pushing the Add button out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = text(OnboardingCopy.clipboardFound),
                style = Hx.type.bodyStrong,
                color = c.textStrong,
            )
            Text(
                // The masked link is laid out left-to-right so the trailing "/…" stays after the
                // host inside an RTL layout.
                text = maskedLink(link),
                style = Hx.type.caption.copy(textDirection = TextDirection.Ltr),
                color = c.textMuted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The only action in the card; tapping elsewhere on it does nothing.
        HxButton(
            text = text(OnboardingCopy.clipboardAdd),
            onClick = onAdd,
            style = HxButtonStyle.Primary,
            size = HxButtonSize.Small,
            testTag = "welcome_clipboard_add",
        )
    }
}

/** host/… only: shows where the link points without echoing the whole URL on screen. */
fun maskedLink(link: String): String {
    val host = runCatching { URI(link.trim()).host }.getOrNull()?.takeIf { it.isNotBlank() }
    // With a host the result is host plus "/…", e.g. "example.com/…"; without one it is only "…".
    // Either way the path and query never appear, and the text goes through HxFormat.ltr.
    return HxFormat.ltr(if (host != null) "$host/\u2026" else "\u2026")
}
