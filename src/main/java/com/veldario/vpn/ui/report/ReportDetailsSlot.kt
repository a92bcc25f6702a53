package com.veldario.vpn.ui.report

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.exitProof
import com.veldario.vpn.ui.shell.liveStats
import com.veldario.vpn.ui.shell.selectedLocation
import com.veldario.vpn.ui.connection.ConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wiring slot: reads the [VeldarioAppViewModel], loads the route checks, renders the details. */
@Composable
fun ReportDetailsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // The context is captured once and passed to the IO load, which reads the health history with
    // it.
    val context = LocalContext.current
    // Reloads the route check history whenever the connection phase changes.
    val checks by produceState(
        initialValue = emptyList<RouteCheckEntry>(),
        vm.vpnStatus.phase,
    ) {
        // Runs again whenever the phase key changes. Until the first load finishes, the list stays
        // empty.
        value = loadRouteChecks(context)
    }
    // Remembered per navigator.
    val actions = remember(nav) {
        ReportDetailsActions(
            onBack = nav::back,
            onOpenConnect = {
                // Close details (and Report beneath it, if present), then reach the Connect tab.
                nav.back()
                if (nav.currentRoute == "connect/report") nav.back()
                if (nav.currentRoute != "connect") nav.go(AppDestination.Connect)
            },
        )
    }
    ReportDetailsScreen(
        state = vm.reportDetailsUiState(checks),
        actions = actions,
    )
}

/**
 * Maps the VM snapshot onto [ReportDetailsUiState]. [checks] is loaded separately,
 * so it's supplied rather than derived from the connection slice.
 */
fun VeldarioAppViewModel.reportDetailsUiState(
    checks: List<RouteCheckEntry>,
    nowMillis: Long = System.currentTimeMillis(),
): ReportDetailsUiState {
    val status = connectionStatus()
    val sub = selectedSubscription
    // Technical details are only shown while the account isn't blocked.
    val accountBlocked = accountBlockReason != null
    // A blocked account gets an empty TechnicalDetails, even when a profile is selected.
    val technical = if (accountBlocked) {
        TechnicalDetails()
    } else {
        TechnicalDetails.from(visibleSelectedProfile, sub)
    }
    val telemetry = liveStats()
    val location = selectedLocation()
    val proof = exitProof()
    // The exit proof is null unless connected, and usage is null without a subscription. Checks
    // are capped at 6 again because the caller may pass a longer list.
    return ReportDetailsUiState(
        status = status,
        live = telemetry,
        location = location,
        // The exit proof is only shown while connected.
        exit = if (status.state == ConnectionState.Connected) proof else null,
        plan = sub?.let { PlanUsage.from(it, nowMillis) },
        checks = checks.take(ReportDetailsUiState.MAX_CHECKS),
        technical = technical,
    )
}

/** The newest route checks from the health history (empty when loading fails or there's nothing). */
private suspend fun loadRouteChecks(context: Context): List<RouteCheckEntry> =
    withContext(Dispatchers.IO) {
        // Reads 40 events so that dropping the ones RouteCheckEntry.from rejects can still leave
        // 6. Any read failure gives an empty list.
        runCatching { ConfigHealthReporter.recentEvents(context, 40) }
            .getOrDefault(emptyList())
            .sortedByDescending { it.occurredAtMillis }
            .mapNotNull(RouteCheckEntry::from)
            .take(ReportDetailsUiState.MAX_CHECKS)
    }
