package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTextField
import com.veldario.vpn.ui.design.HxTone

@Composable
internal fun CheckStep(
    state: ImportSheetState,
    actions: ImportSheetActions,
    fullScreen: Boolean,
) {
    // Read once so the preview transition and the duplicate note follow the same reduce-motion
    // setting.
    val policy = Hx.motion
    val previewKey = state.preview

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the note the leftover width so the button keeps its natural size.
        Box(modifier = Modifier.weight(1f)) {
            QuietNote(
                icon = HxIcons.link,
                text = "${text(OnboardingCopy.yourLink)} · ${maskedLink(state.submitLink ?: state.link)}",
                tone = HxTone.Idle,
                modifier = Modifier.testTag("import_link_chosen"),
            )
        }
        HxButton(
            text = text(OnboardingCopy.changeLink),
            onClick = actions.onChangeLink,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_change_link",
        )
    }

    SourceNote(state)

    // Transitions run only when checkStepKey of the preview changes; a new preview with the same
    // key updates in place without animating.
    AnimatedContent(
        targetState = previewKey,
        transitionSpec = { statusSwap(policy) },
        label = "importPreview",
        contentKey = { previewContentKey(it) },
    ) { preview -> CheckPreview(state, preview) }

    // Reduced motion only fades; otherwise the duplicate note also expands and shrinks.
    AnimatedVisibility(
        visible = state.duplicate,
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
        QuietNote(
            icon = HxIcons.sync,
            text = text(OnboardingCopy.importDuplicate),
            tone = HxTone.Idle,
        )
    }

    // Once opened, the field has no phase check; only the toggle below is disabled outside
    // Editing.
    if (state.nicknameOpen) {
        HxTextField(
            value = state.nickname,
            onValueChange = actions.onNicknameChange,
            label = text(OnboardingCopy.importNickname),
            testTag = "import_nickname",
        )
    } else {
        HxButton(
            text = text(OnboardingCopy.importAddNickname),
            onClick = actions.onOpenNickname,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.add,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_nickname_toggle",
        )
    }

    Failure(state)

    // In full screen the primary action is not drawn inside this step.
    if (!fullScreen) PrimaryAction(state, actions)
}
