package com.veldario.vpn.ui.locations

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.flow.first

// Suspends until manual server mode is switched on.
private suspend fun awaitExactRoute(vm: VeldarioAppViewModel): Boolean {
    // Returns at once if already on; the result is always true.
    return snapshotFlow { vm.serversManualMode }
        .first(::exactRouteReady)
}
