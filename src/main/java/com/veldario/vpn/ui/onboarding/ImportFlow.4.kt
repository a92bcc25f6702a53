package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone

@Composable
internal fun Failure(state: ImportSheetState) {
    val failure = state.failure
    // A null or blank failure composes nothing, so an empty message never shows an empty alert
    // banner.
    if (failure.isNullOrBlank()) return
    HxBanner(
        message = null,
        title = failure,
        tone = HxTone.Alert,
        announce = true,
        testTag = "import_failure",
    )
}

@Composable
fun PrimaryAction(
    state: ImportSheetState,
    actions: ImportSheetActions,
) {
    // Read here because transitionSpec is not a composable lambda.
    val motion = Hx.motion
    // Only Added counts as done; every other phase shares one content, so the animation runs only
    // on entering or leaving Added.
    val added = state.phase == ImportPhase.Added
    // Swaps the action in place once the phase becomes Added.
    AnimatedContent(
        targetState = added,
        transitionSpec = { statusSwap(motion) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.xs),
        label = "importAction",
    ) { isDone ->
        PrimaryActionContent(state, actions, isDone)
    }
}
