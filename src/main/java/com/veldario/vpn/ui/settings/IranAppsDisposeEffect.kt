package com.veldario.vpn.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.applyExcludedApps

/** Applies the excluded apps on dispose when the list was changed. */
internal class IranAppsDisposeEffect(
    private val vm: VeldarioAppViewModel,
    private val changed: State<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Read at dispose time so the latest value counts; an unchanged list triggers no apply.
        if (changed.value) {
            vm.applyExcludedApps()
        }
    }
}
