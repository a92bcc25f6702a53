/*
 * Renders the onboarding VPN primer as a bottom sheet, built from a VpnPrimerState (service name
 * and whether notifications are blocked) and a VpnPrimerActions bundle of callbacks. The content
 * stacks top to bottom: a hero column with the Wing mark, a raised card of PrimerPoint rows, the
 * service caption, an optional banner and two buttons. Both buttons go through the sheet's close
 * callback taken from LocalHxSheetClose. Continue hands that callback actions.onContinue, while
 * Not now hands it an empty action.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBannerAction
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.LocalHxSheetClose
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.wing.VeldarioWingMark
import com.veldario.vpn.ui.wing.VeldarioWingState
import com.veldario.vpn.ui.wing.rememberWingReducedMotion

/**
 * Primer sheet explaining the VPN before the user continues.
 *
 * Shows the Veldario Wing in its preparing state, a title and sentence, three short reassurances,
 * the companion-service line, an optional notifications banner and the actions. "Continue" closes
 * the sheet with [VpnPrimerActions.onContinue]; "Not now" only closes it.
 */
@Composable
internal fun VpnPrimerSheet(state: VpnPrimerState, actions: VpnPrimerActions) {
    val colors = Hx.colors
    // Motion is reduced when either the theme's motion setting or the remembered Wing preference
    // asks for it; only when both are false does the mark animate.
    val reduceMotion = Hx.motion.reduceMotion || rememberWingReducedMotion()
    // Dismissing the sheet from outside routes to actions.onDismiss; the "dialog_disclosure" tag
    // lets UI tests find the sheet.
    HxBottomSheet(onDismiss = actions.onDismiss, testTag = "dialog_disclosure") {
        // Sheet close callback; takes the action to run on close.
        val closeSheet = LocalHxSheetClose.current
        // The Wing state is fixed at Preparing here and does not depend on VpnPrimerState.
        val wingState = VeldarioWingState.Preparing
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The stage frames the mark at the splash width with the Working tone.
            WingStage(
                width = HxSize.splashWing,
                tone = HxTone.Working,
                lightLevel = 0.9f,
            ) {
                // The mark's width is capped at the stage width minus the huge spacing, so it
                // stays inset inside the stage; fillMaxWidth lets it grow up to that cap on
                // narrower screens.
                VeldarioWingMark(
                    state = wingState,
                    reducedMotion = reduceMotion,
                    modifier = Modifier
                        .widthIn(max = HxSize.splashWing - HxSpace.huge)
                        .fillMaxWidth(),
                )
            }
            // Heading semantics let screen-reader users jump straight to this title.
            Text(
                text = OnboardingCopy.primerTitle.text(),
                color = colors.textStrong,
                style = Hx.type.headline,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = OnboardingCopy.primerSentence.text(),
                color = colors.textMuted,
                style = Hx.type.body,
                textAlign = TextAlign.Center,
            )
        }
        // The surface is applied before the padding, so the padding falls inside the raised card
        // rather than around it.
        Column(
            modifier = Modifier.fillMaxWidth().hxSurface(level = HxLevel.Raised, shape = HxShapes.card).padding(HxSpace.lg),
            verticalArrangement = Arrangement.spacedBy(HxSpace.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            // The three rows appear in a fixed order: tunnel, use, then control.
            PrimerPoint(icon = HxIcons.lock, text = OnboardingCopy.primerTunnel.text())
            PrimerPoint(icon = HxIcons.verified, text = OnboardingCopy.primerUse.text())
            PrimerPoint(icon = HxIcons.bell, text = OnboardingCopy.primerControl.text())
        }
        // The copy gets its "service" value from state.serviceName, so the caption names whichever
        // companion service the state carries.
        Text(
            text = OnboardingCopy.primerService.with("service" to state.serviceName).text(),
            color = colors.textFaint,
            style = Hx.type.caption,
            modifier = Modifier.padding(horizontal = HxSpace.xs),
        )
        // Shown only while notifications are blocked; its action opens the notification settings.
        if (state.notificationsBlocked) {
            HxBanner(
                title = OnboardingCopy.primerNotificationsTitle.text(),
                message = OnboardingCopy.primerNotifications.text(),
                tone = HxTone.Caution,
                icon = HxIcons.bell,
                primary = HxBannerAction(
                    label = OnboardingCopy.primerOpenSettings.text(),
                    onClick = actions.onOpenNotificationSettings,
                    testTag = "primer_notifications",
                ),
            )
        }
        // Continue does not call onContinue directly; it passes it to the close callback, which
        // runs it as part of closing the sheet.
        HxButton(
            text = OnboardingCopy.primerContinue.text(),
            onClick = { closeSheet(actions.onContinue) },
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
            leadingIcon = HxIcons.connect,
            testTag = "primer_continue",
        )
        // Not now closes through the same callback with an empty action, so nothing beyond the
        // close itself happens.
        HxButton(
            text = OnboardingCopy.primerNotNow.text(),
            onClick = { closeSheet {} },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Medium,
            testTag = "primer_not_now",
        )
    }
}

/** One of the three reassurance rows: a soft accent glyph well and a single-sentence statement. */
@Composable
private fun PrimerPoint(icon: ImageVector, text: String) {
    val colors = Hx.colors
    // Top alignment keeps the icon well level with the first line when the sentence wraps onto
    // several lines.
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.Top,
    ) {
        HxIconWell(
            icon = icon,
            background = colors.accentSoft,
            tint = colors.accent,
        )
        // weight(1f) gives the text all the width left after the icon well, so long sentences wrap
        // instead of pushing the row wider. The small top padding moves the text's first line down
        // toward the middle of the well.
        Text(
            text = text,
            color = colors.text,
            style = Hx.type.body,
            modifier = Modifier.weight(1f).padding(top = HxSpace.xxs),
        )
    }
}
