package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.stateDescription

import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRadius
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope

/** Marks the link step's title as a heading for accessibility services. */
private fun SemanticsPropertyReceiver.linkStepTitleSemantics() {
    heading()
}

/**
 * Draws a dashed outline with a tight spacing around the link field.
 */
private fun Modifier.dashedLinkRegion(dash: Color): Modifier =
    drawBehind {
        // Dashes repeat as one sm-long segment drawn, then one xs-long gap.
        val dashOn = HxSpace.sm.toPx()
        val dashOff = HxSpace.xs.toPx()
        // The stroke is 1.6 times the hairline width, so a 1px hairline gives a 1.6px dashed
        // outline.
        val strokePx = HxSize.hairline.toPx() * 1.6f
        drawRoundRect(
            color = dash,
            cornerRadius = CornerRadius(HxRadius.card.toPx(), HxRadius.card.toPx()),
            style = Stroke(
                width = strokePx,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashOn, dashOff)),
            ),
        )
    }

/** The keyboard action on the link field submits the link. */
internal fun KeyboardActionScope.submitLink(actions: ImportSheetActions) {
    actions.onContinue()
}

/** The continue button of the link step; only enabled while the link is being edited. */
@Composable
private fun AnimatedVisibilityScope.LinkContinueButton(state: ImportSheetState, actions: ImportSheetActions) {
    HxButton(
        text = AppCopy.continueLabel.text(),
        onClick = actions.onContinue,
        modifier = Modifier.fillMaxWidth(),
        size = HxButtonSize.Medium,
        enabled = state.phase == ImportPhase.Editing,
        testTag = "import_continue",
    )
}

/** Transition shared by the check step's preview and the primary action. */
internal fun <S> AnimatedContentTransitionScope<S>.statusSwap(policy: MotionPolicy): ContentTransform =
    VeldarioMotion.statusSwap(policy)

/** Previews of the same kind keep their content instead of animating between each other. */
internal fun previewContentKey(preview: ImportPreviewState): Any = preview::class

/** The body of the check step for each preview state. */
@Composable
internal fun AnimatedContentScope.CheckPreview(state: ImportSheetState, preview: ImportPreviewState) {
    when (preview) {
        // An empty full-width box still gives the transition a child to animate from and to.
        ImportPreviewState.None -> Box(Modifier.fillMaxWidth())
        ImportPreviewState.Loading -> PreviewLoading()
        is ImportPreviewState.Ready -> PreviewCard(preview.preview, state.nickname)
        ImportPreviewState.Unavailable -> QuietNote(
            HxIcons.about,
            OnboardingCopy.importPreviewUnavailable.text(),
            HxTone.Idle,
            Modifier.testTag("import_preview_unavailable"),
        )
    }
}

/** The primary action: the add button, replaced by a short confirmation once the link is added. */
@Composable
internal fun AnimatedContentScope.PrimaryActionContent(
    state: ImportSheetState,
    actions: ImportSheetActions,
    added: Boolean,
) {
    // Once added, the button is swapped for the confirmation, so onAdd cannot be fired again from
    // this slot.
    if (added) {
        AddedBeat()
    } else {
        // This one decision sets both the label and the icon, so the two always agree.
        val connects = addsAndConnects(state)
        // The Adding label wins over the connect wording, so the button shows progress even when
        // the add will also connect.
        val label: Copy =
            if (state.phase == ImportPhase.Adding) {
                OnboardingCopy.importAdding
            } else if (connects) {
                OnboardingCopy.addAndConnect
            } else {
                OnboardingCopy.importAdd
            }
        HxButton(
            text = label.text(),
            onClick = actions.onAdd,
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = if (connects) HxIcons.connect else HxIcons.add,
            enabled = state.linkValid && state.canAdd,
            loading = state.phase == ImportPhase.Adding,
            testTag = "import_add",
        )
    }
}

/** Announces the disclose's state and offers the matching expand or collapse action. */
internal fun SemanticsPropertyReceiver.whereIsMyLinkSemantics(stateWord: String, open: MutableState<Boolean>) {
    stateDescription = stateWord
    // Only the action that changes the current state is offered: collapse while open, expand while
    // closed.
    if (open.value) {
        collapse {
            open.value = false
            // Returning true reports the action as handled to accessibility services.
            true
        }
    } else {
        expand {
            open.value = true
            true
        }
    }
}

/** The pinned footer of the full-screen route: Continue on the link step, the primary action on the check step. */
@Composable
internal fun importScreenFooter(state: ImportSheetState, actions: ImportSheetActions, column: ColumnScope) {
    column.AnimatedVisibility(visible = onLinkStep(state) && state.link.isNotBlank() && state.source != ImportSource.Typed) {
        LinkContinueButton(state, actions)
    }
    if (!onLinkStep(state)) PrimaryAction(state, actions)
}
