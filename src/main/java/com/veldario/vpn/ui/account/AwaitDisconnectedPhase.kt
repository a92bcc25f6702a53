package com.veldario.vpn.ui.account

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.flow.first

/**
 * Suspends until [model] reports a [VpnConnectionPhase.Disconnected] phase,
 * then returns that phase. Backed by [snapshotFlow], which re-runs whenever
 * the snapshot state read inside it changes.
 */
internal suspend fun awaitDisconnectedPhase(model: VeldarioAppViewModel): VpnConnectionPhase =
    snapshotFlow { model.vpnStatus.phase }.first(::isDisconnected)
