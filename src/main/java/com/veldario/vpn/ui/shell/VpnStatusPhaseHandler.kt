package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.connection.PendingConnect
import com.veldario.vpn.ui.screens.vpnUiStateFrom
import kotlinx.coroutines.delay

/**
 * Обработчик эмиссий статуса VPN в [VeldarioAppViewModel.observeVpnStatus]:
 * обновляет vpnState и сбрасывает [VeldarioAppViewModel.pendingConnect] по фазе.
 */
internal class VpnStatusPhaseHandler(private val viewModel: VeldarioAppViewModel) {
    internal suspend operator fun invoke(triple: Triple<VpnConnectionPhase, String?, String?>) {
        val (status, _, error) = triple
        // vpnState is rebuilt from viewModel.vpnStatus, not from the triple, so it follows
        // whatever status the view model holds now.
        viewModel.vpnState = vpnUiStateFrom(viewModel.vpnStatus)
        // A Failed phase with a null or blank error still clears pendingConnect through the else
        // branch.
        if (status == VpnConnectionPhase.Failed && !error.isNullOrBlank()) {
            viewModel.pendingConnect = null
        }
        when (status) {
            // На Disconnected pendingConnect не трогаем.
            VpnConnectionPhase.Disconnected -> Unit
            // Preparing держится в фазе Connecting не дольше 1.5с.
            VpnConnectionPhase.Connecting ->
                if (viewModel.pendingConnect == PendingConnect.Preparing) {
                    // Suspends this collector for 1.5 s; the re-check below keeps a pendingConnect
                    // set meanwhile from being wiped.
                    delay(VeldarioAppViewModel.PREPARING_HINT_MS)
                    if (viewModel.pendingConnect == PendingConnect.Preparing) {
                        viewModel.pendingConnect = null
                    }
                }
            else -> viewModel.pendingConnect = null
        }
    }
}
