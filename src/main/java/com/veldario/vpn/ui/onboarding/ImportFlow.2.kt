package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTextField
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxRadius

// Emits the link step straight into the caller's layout: intro copy, the paste well,
// scan/gallery buttons, the bot hint and any failure note.
@Composable
internal fun LinkStep(state: ImportSheetState, actions: ImportSheetActions, fullScreen: Boolean) {
    val c = Hx.colors
    if (fullScreen) {
        Text(
            text = text(OnboardingCopy.addTitle),
            style = Hx.type.headline,
            color = c.textStrong,
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    // Heading lets screen readers jump to the title. The polite live region
                    // announces it once the current speech ends.
                    heading()
                    liveRegion = LiveRegionMode.Polite
                },
        )
        Text(
            text = text(OnboardingCopy.addSentence),
            style = Hx.type.body,
            color = c.textMuted,
        )
    } else {
        Text(
            text = text(OnboardingCopy.importSentence),
            style = Hx.type.body,
            color = c.textMuted,
        )
    }

    SourceNote(state)

    if (state.clipboardEmpty) {
        QuietNote(
            icon = HxIcons.paste,
            text = text(OnboardingCopy.clipboardEmpty),
            tone = HxTone.Caution,
            modifier = Modifier.testTag("import_clipboard_empty"),
        )
    }

    // The invitation well: a faint dashed frame with paste as its action.
    val dash = c.hairlineStrong
    // drawBehind comes before padding, so the dashed frame traces the outer bounds and the content
    // sits HxSpace.lg inside it.
    Column(
        modifier = Modifier
            .testTag("import_paste_well")
            .fillMaxWidth()
            .drawBehind {
                // The frame is drawn in draw scope, so toPx uses the current density: a 1dp stroke
                // with 6dp dashes and 5dp gaps. The corner radius matches radiusSoft on both axes.
                drawRoundRect(
                    color = dash,
                    cornerRadius = CornerRadius(HxRadius.card.toPx(), HxRadius.card.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
                    ),
                )
            }
            .padding(HxSpace.lg),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // Every action here is active only in the Editing phase, so every button goes inert
        // together once the phase moves on.
        HxButton(
            text = text(OnboardingCopy.pasteLink),
            onClick = actions.onPaste,
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = HxIcons.paste,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_paste",
        )
        Text(
            text = text(OnboardingCopy.orType),
            style = Hx.type.caption,
            color = c.textMuted,
        )
        HxTextField(
            value = state.link,
            onValueChange = actions.onLinkChange,
            label = text(OnboardingCopy.importLinkLabel),
            placeholder = LINK_PLACEHOLDER,
            error = if (state.showLinkError) text(OnboardingCopy.importInvalid) else null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    submitLink(actions)
                },
            ),
            testTag = "import_link",
        )
        // The Add button appears only for a typed, non-blank link. A link from any other source
        // never shows it.
        AnimatedVisibility(
            visible = state.source == ImportSource.Typed && state.link.isNotBlank(),
            enter = if (Hx.motion.reduceMotion) {
                fadeIn(VeldarioMotion.micro())
            } else {
                fadeIn(VeldarioMotion.mediumIn()) + expandVertically(VeldarioMotion.mediumIn())
            },
            exit = if (Hx.motion.reduceMotion) {
                fadeOut(VeldarioMotion.micro())
            } else {
                fadeOut(VeldarioMotion.mediumOut()) + shrinkVertically(VeldarioMotion.mediumOut())
            },
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // The weighted spacer takes the free width and pushes the Add button to the
                // trailing edge.
                Spacer(Modifier.weight(1f))
                HxButton(
                    text = text(OnboardingCopy.importAdd),
                    onClick = actions.onContinue,
                    style = HxButtonStyle.Tonal,
                    size = HxButtonSize.Medium,
                    enabled = state.phase == ImportPhase.Editing,
                    testTag = "import_add",
                )
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons carry weight 1f, so they split the row evenly whatever their labels.
        HxButton(
            text = text(OnboardingCopy.doorScan),
            onClick = actions.onScanQr,
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.scanQr,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_scan",
            modifier = Modifier.weight(1f),
        )
        HxButton(
            text = text(OnboardingCopy.importGallery),
            onClick = actions.onPickImage,
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.gallery,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_gallery",
            modifier = Modifier.weight(1f),
        )
    }

    // The bot hint renders only when a bot handle is present. Otherwise it takes no space.
    state.botHandle?.let { WhereIsMyLink(bot = it, onOpenBot = actions.onOpenBot, initiallyOpen = fullScreen) }
    Failure(state = state)
}
