/*
 * Lays out the two-step import flow as a full-screen scaffold and picks which step's body to show.
 * Both functions derive the same flag: the link step shows when there is no subscription yet or
 * the phase is Editing, and the check step shows otherwise. ImportScreen passes one state and
 * actions pair to the top bar, footer and body.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.LocalMotionPolicy

/**
 * Full-screen import flow: a top bar with Back and the step label, the primary action as
 * footer and the step content as body.
 */
@Composable
fun ImportScreen(state: ImportSheetState, actions: ImportSheetActions) {
    // For example, hasSubscription true with a phase other than Editing gives false, so the label
    // reads step 2 of 2.
    val linkStep = !state.hasSubscription || state.phase == ImportPhase.Editing
    GateScaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = HxSpace.xs, top = HxSpace.xs, end = HxSpace.gutter),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HxIconButton(
                    icon = HxIcons.back,
                    contentDescription = AppCopy.back.text(),
                    onClick = { importBack(state, actions) },
                    // Back is only enabled while the link is being edited.
                    enabled = state.phase == ImportPhase.Editing,
                    testTag = "import_back",
                )
                // This weighted empty Box takes the leftover width, which pushes the step label to
                // the row's end.
                Box(Modifier.weight(1f))
                StepLabel(current = if (linkStep) 1 else 2, total = 2)
            }
        },
        footer = {
            PrimaryAction(state, actions)
        },
        content = {
            ImportFlowContent(state, actions, fullScreen = true)
        },
    )
}

/**
 * Step content of the import flow. Switching between the link step and the check step
 * animates with [VeldarioMotion.statusSwap].
 */
@Composable
fun ColumnScope.ImportFlowContent(
    state: ImportSheetState,
    actions: ImportSheetActions,
    fullScreen: Boolean,
) {
    val policy = LocalMotionPolicy.current
    // This repeats the test in ImportScreen, so both must change together or the label and body
    // will disagree.
    val onLinkStep = !state.hasSubscription || state.phase == ImportPhase.Editing
    // The transition runs only when this Boolean flips, not on other state changes within a step.
    AnimatedContent(
        targetState = onLinkStep,
        transitionSpec = { VeldarioMotion.statusSwap(policy) },
    ) { linkStep ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            // This uses the lambda's linkStep so outgoing content keeps drawing its own step while
            // it animates out.
            if (linkStep) LinkStep(state, actions, fullScreen) else CheckStep(state, actions, fullScreen)
        }
    }
}
