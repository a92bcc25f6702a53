package com.veldario.vpn.ui.shell

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.vpn.BestLocationState
import com.veldario.vpn.core.vpn.BestLocationStore
import com.veldario.vpn.ui.screens.canStartVpn
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// ── Best Location ────────────────────────────────────────────────────────
//
// Best-location routines, declared as VeldarioAppViewModel extensions on top
// of [BestLocationStore].

val bestLocationState: StateFlow<BestLocationState> get() = BestLocationStore.state

fun VeldarioAppViewModel.refreshBestLocation() {
    BestLocationStore.refresh(appContext)
}

/**
 * Arms the Best Location row and — when a tunnel is active — restarts the VPN
 * on an anchor subscription. Chosen from Manual Mode, Best first turns Manual
 * off and waits briefly for that to take before restarting.
 */
fun VeldarioAppViewModel.chooseBestLocation() {
    // Best is armed even when no tunnel is active or no subscription can start.
    BestLocationStore.setEnabled(appContext, true)
    // Read before setManualMode so the wait below still knows Manual was on when this call
    // started.
    val leavingManual = serversManualMode
    if (leavingManual) setManualMode(false)

    if (!tunnelActiveForSwitch) return
    // Anchor on the selected subscription if it can start, otherwise on the
    // first one that can. With none, Best just stays armed.
    val anchor: Subscription = selectedSubscription?.takeIf(::canStartVpn)
        ?: uiState?.subscriptions?.firstOrNull(::canStartVpn) ?: return

    // Set before launching, so the 15 s window covers the settle wait and the restart.
    switchInFlightUntilMillis = System.currentTimeMillis() + VeldarioAppViewModel.SWITCH_IN_FLIGHT_WINDOW_MS
    launch {
        // Wait (bounded) for manual mode to read as off before restarting.
        if (leavingManual) {
            // Waits at most MODE_SETTLE_MS (1 s); on timeout the result is null and the restart
            // goes ahead anyway.
            withTimeoutOrNull(MODE_SETTLE_MS) {
                snapshotFlow { serversManualMode }.first { !it }
            }
        }
        startVpn(anchor, null, switching = true)
    }
}

/** Disarms the Best row without tearing down an active tunnel. */
fun VeldarioAppViewModel.leaveBestLocation() {
    BestLocationStore.setEnabled(appContext, false)
}

/** The row title: "Best" plus the name of the country the search settled on, if any. */
fun bestLocationTitle(state: BestLocationState, persian: Boolean): String {
    val base = if (persian) "بهترین" else "Best"
    // A null or blank code yields just the base title.
    val code = state.countryCode?.takeIf(String::isNotBlank) ?: return base
    val country = CountryResolver.byCode(code)
    val name = if (persian) country.persianName else country.englishName
    // A blank resolved name also falls back to the base title, never "Best · ".
    return if (name.isBlank()) base else "$base · $name"
}

private const val MODE_SETTLE_MS = 1_000L
