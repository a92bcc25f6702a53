package com.veldario.vpn.ui.shell

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Checks every five minutes and refreshes all subscriptions when an hourly refresh is due. */
fun VeldarioAppViewModel.launchSubscriptionAutoRefresh() {
    // With no auto-refresh configured, neither the periodic loop nor the app-open check starts.
    val refresh = autoRefresh ?: return
    viewModelScope.launch {
        while (true) {
            // The delay runs before the first check, so nothing refreshes during the first five
            // minutes.
            delay(300_000L)
            if (autoRefreshReady()) {
                refresh.runIfDue(3_600_000L) {
                    refreshAllSubscriptions(userInitiated = false)
                }
            }
        }
    }
}

/** Waits until the app is ready, then refreshes all subscriptions if a one-minute interval is due. */
fun VeldarioAppViewModel.onAppOpened() {
    val refresh = autoRefresh ?: return
    viewModelScope.launch {
        // Re-evaluates readiness when the snapshot state it reads changes, and suspends until it
        // first becomes true.
        snapshotFlow { autoRefreshReady() }.first { it }
        refresh.runIfDue(60_000L) {
            refreshAllSubscriptions(userInitiated = false)
        }
    }
}

private fun VeldarioAppViewModel.autoRefreshReady(): Boolean {
    // Not ready until language and dashboard exist, and never during a speed test or while
    // connecting.
    if (appLanguageTag == null || dashboard == null || speedTest.running) return false
    val phase = vpnStatus.phase
    return phase != VpnConnectionPhase.Connecting && phase != VpnConnectionPhase.Reconnecting
}
