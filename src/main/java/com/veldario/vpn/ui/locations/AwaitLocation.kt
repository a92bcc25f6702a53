package com.veldario.vpn.ui.locations

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.flow.first

// Suspends until manual server mode is switched off.
private suspend fun awaitLocation(vm: VeldarioAppViewModel): Boolean {
    // Returns at once if already off; first yields the matched value, so always false.
    return snapshotFlow { vm.serversManualMode }
        .first(::locationNotConnected)
}
