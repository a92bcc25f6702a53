package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.DisposableEffectResult

import com.veldario.vpn.ui.shell.VeldarioAppViewModel

/** Drops the stored full-screen-add flag when the import sheet slot leaves composition. */
class ImportSheetSlotDisposable(private val vm: VeldarioAppViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Resets the flag so the next opening of the slot starts non-full-screen.
        vm.onboardingIntents.fullScreenAdd = false
    }
}
