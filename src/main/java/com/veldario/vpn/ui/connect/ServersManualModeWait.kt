/*
 * Suspends until serversManualMode, read through snapshotFlow, is false, returning at once if it
 * already is, so the result is always false.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.flow.first

internal suspend fun awaitServersManualModeOff(vm: VeldarioAppViewModel): Boolean =
    snapshotFlow { vm.serversManualMode }.first { isManualModeOff(it) }
