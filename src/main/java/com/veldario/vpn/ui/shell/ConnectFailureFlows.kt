package com.veldario.vpn.ui.shell

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.vpn.ConnectFailure
import com.veldario.vpn.core.vpn.ConnectFailureClassifier
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.account.inAccountScope
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.screens.canStartVpn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Connect-failure flows for [VeldarioAppViewModel], driving the model through its public surface.
 */

/**
 * Why the last attempt failed, and whether the account can continue. Only reported while the tunnel is
 * reconnecting or has failed.
 */
fun VeldarioAppViewModel.connectFailure(): ConnectFailure? {
    val status = vpnStatus
    val descending = status.phase == VpnConnectionPhase.Reconnecting ||
        status.phase == VpnConnectionPhase.Failed
    // Any other phase reports no failure, so an earlier attempt's cause does not surface while
    // connected or idle.
    if (!descending) return null
    return ConnectFailureClassifier.withAccount(
        status.failure,
        selectedAccountEnded(),
    )
}

/**
 * Try Best after a failure: scan for the best location, and only dial if the tunnel is still down. The dial waits,
 * for at most a second, until manual server mode has been cleared.
 */
fun VeldarioAppViewModel.tryBestAfterFailure() {
    chooseBestLocation()
    if (tunnelActiveForSwitch) return
    // Prefer the selected subscription if it can start, else the first one that can; with neither,
    // nothing is dialed.
    val anchor =
        selectedSubscription?.takeIf(::canStartVpn)
            ?: uiState?.subscriptions?.firstOrNull(::canStartVpn)
            ?: return
    launch {
        // Wait for the scan's own success path to clear manual mode, bounded so a scan that
        // has not settled does not hold the retry hostage.
        withTimeoutOrNull(1_000) { snapshotFlow { serversManualMode }.first { !it } }
        startVpn(anchor)
    }
}

/**
 * Whether the ACCOUNT ended — it ran out, or its data did — as opposed to the network merely failing.
 *
 * Read over the in-account subscriptions ([inAccountScope]). Every in-scope subscription must have ended to say so:
 * one live route means there is still somewhere to go.
 */
fun VeldarioAppViewModel.selectedAccountEnded(nowMillis: Long = System.currentTimeMillis()): Boolean {
    val subscriptions = uiState?.subscriptions.orEmpty()
    val scope = inAccountScope(subscriptions)
    // With no in-scope subscriptions, the account is not called ended.
    if (scope.isEmpty()) return false
    return scope.all {
        // Every subscription is judged against the same nowMillis.
        val summary = ServiceSummary.from(it, nowMillis)
        summary.expired || summary.outOfData
    }
}
