package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.platform.BackHandler
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.rememberHxHaptics
import kotlinx.coroutines.delay
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons

// The import step comes in two presentations sharing the same state and actions:
//
//   • [ImportScreen] — the full-screen route.
//   • [ImportFlowContent] — the content placed inside a column host.

/**
 * The full-screen import route. System back follows the same rules as [importBack].
 */
@Composable
fun ImportScreen(state: ImportSheetState, actions: ImportSheetActions) {
    val haptics = rememberHxHaptics()
    // System back walks the editing steps through [importBack].
    BackHandler(enabled = true) { importBack(state, actions) }
    // Once the profile is added: tick, wait briefly, then finish.
    LaunchedEffect(state.phase) {
        if (state.phase == ImportPhase.Added) {
            haptics.tick()
            // If phase leaves Added within these 900 ms, the effect is cancelled and onDone is not
            // called, because the effect is keyed on phase.
            delay(900)
            actions.onDone()
        }
    }
    val linkStep = onLinkStep(state)
    val title = text(OnboardingCopy.addTitle)
    GateScaffold(
        "screen_add",
        modifier = Modifier
            .pointerInput(Unit) {
                // Keyed on Unit so the tap detector survives recomposition; a tap anywhere on the
                // screen hides the keyboard.
                detectTapGestures(onTap = { _ -> dismissKeyboard() })
            }
            .semantics { applyScreenTitle(title, this) },
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
        content = { importScreenBody(state, actions, linkStep) },
        topBar = if (linkStep) {
            // The link step has no trailing slot.
            null
        } else {
            { Row(Modifier.fillMaxWidth().padding(start = HxSpace.xs, top = HxSpace.xs, end = HxSpace.gutter)) { importScreenTrailing(state, actions, this) } }
        },
        bottomBar = { importScreenFooter(state, actions, this) },
    )
}

/**
 * The import step content; switching between the link step and the other step is animated
 * with a transition chosen from the current motion policy.
 */
@Composable
fun ColumnScope.ImportFlowContent(
    state: ImportSheetState,
    actions: ImportSheetActions,
    fullScreen: Boolean,
) {
    // Captured here because the transitionSpec lambda is not composable.
    val motion = Hx.motion
    AnimatedContent(
        targetState = onLinkStep(state),
        modifier = Modifier.fillMaxWidth(),
        transitionSpec = { statusSwap(motion) },
        label = "importStep",
    ) { linkStep ->
        importFlowStepContent(state, actions, fullScreen, this, linkStep)
    }
}

/** Whether the flow is on the link step. */
internal fun onLinkStep(state: ImportSheetState): Boolean = state.step == ImportStep.Link

/**
 * Back/close handling. It only acts while editing ([ImportPhase.Editing]): off the link step a
 * non-prefilled import goes back through onChangeLink; on the link step, or for a prefilled
 * import, it dismisses. In any other phase back does nothing.
 */
private fun importBack(state: ImportSheetState, actions: ImportSheetActions) {
    if (state.phase == ImportPhase.Editing) {
        // A prefilled import never returns to the link step; back always dismisses it.
        if (!onLinkStep(state) && !state.prefilled) {
            actions.onChangeLink()
        } else {
            actions.onDismiss()
        }
    }
}

/**
 * Whether importing adds and then connects. Only on first run: true when there is no ready
 * preview, otherwise only for a preview with at least one server whose validity label does
 * not flag it.
 */
internal fun addsAndConnects(state: ImportSheetState): Boolean {
    // Outside first run, importing never connects.
    if (!state.firstRun) return false
    // Any preview that is not Ready, including null, counts as adds-and-connects.
    val preview = (state.preview as? ImportPreviewState.Ready)?.preview ?: return true
    // Only the label's flag is read and its text is discarded. A preview with zero servers never
    // adds and connects.
    return preview.serverCount > 0 && !validityLabel(preview.expiresAt, AppLanguage.En).second
}

/** Hides the on-screen keyboard. A desktop window has none, so there is nothing to hide. */
private fun dismissKeyboard() = Unit

/** The body of the full-screen route: the animated step content, drawn full screen. */
@Composable
private fun ColumnScope.importScreenBody(state: ImportSheetState, actions: ImportSheetActions, linkStep: Boolean) {
    ImportFlowContent(state, actions, fullScreen = true)
}

/** The top bar off the link step: Back, then the step label at the end of the row. */
@Composable
private fun importScreenTrailing(state: ImportSheetState, actions: ImportSheetActions, row: RowScope) = with(row) {
    HxIconButton(
        icon = HxIcons.back,
        contentDescription = AppCopy.back.text(),
        onClick = { importBack(state, actions) },
        enabled = state.phase == ImportPhase.Editing,
        testTag = "import_back",
    )
    Box(Modifier.weight(1f))
    StepLabel(current = 2, total = 2)
}

/** One step of [ImportFlowContent]: the link step or the check step. */
@Composable
private fun importFlowStepContent(
    state: ImportSheetState,
    actions: ImportSheetActions,
    fullScreen: Boolean,
    scope: AnimatedContentScope,
    linkStep: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        if (linkStep) LinkStep(state, actions, fullScreen) else CheckStep(state, actions, fullScreen)
    }
}
