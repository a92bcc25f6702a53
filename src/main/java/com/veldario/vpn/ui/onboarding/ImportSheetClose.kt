package com.veldario.vpn.ui.onboarding

import com.veldario.vpn.ui.design.HxHaptics
import kotlinx.coroutines.delay

/**
 * On ADDED, acknowledge with a haptic tick and a brief pause, then close the
 * sheet and run Done.
 */
internal suspend fun closeAfterAdded(
    state: ImportSheetState,
    haptics: HxHaptics,
    close: (() -> Unit) -> Unit,
    actions: ImportSheetActions,
) {
    if (state.phase == ImportPhase.Added) {
        haptics.tick()
        // The 900 ms pause keeps the Added panel on screen before the sheet closes.
        delay(ADDED_HOLD_MS)
        close(actions.onDone)
    }
}
