package com.veldario.vpn.ui.shell

import com.veldario.vpn.ui.screens.VpnUiState

import kotlinx.coroutines.flow.FlowCollector

// Receives (pending, startable) pairs and drops the pending subscription once nothing is startable for it.
internal class SelectionCollector<T>(private val vm: VeldarioAppViewModel) : FlowCollector<Pair<String?, String?>> {
  override suspend fun emit(value: Pair<String?, String?>) {
    val (pendingVpnId, startable) = value
    // Acts only on a pending id with nothing startable and a non-null uiState; any other pair is
    // ignored.
    if (pendingVpnId != null && startable == null && vm.uiState != null) {
      vm.pendingVpnSubscription = null
      vm.vpnState = VpnUiState.Disconnected
    }
  }
}
