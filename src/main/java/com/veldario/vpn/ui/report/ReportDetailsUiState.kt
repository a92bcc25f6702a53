package com.veldario.vpn.ui.report

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LiveStats
import com.veldario.vpn.ui.model.LocationSummary

/**
 * The shape the report screen renders.
 *
 * The single source of truth is [status]. It is never null because [ConnectionStatus] is a
 * Disconnected *value*, not an absence — "not connected" is a state to render, not an error to
 * throw. Every optional field is null when its signal is missing.
 */
@Immutable
data class ReportDetailsUiState(
    val status: ConnectionStatus,
    val live: LiveStats? = null,
    val location: LocationSummary? = null,
    val exit: ExitProof? = null,
    val plan: PlanUsage? = null,
    val checks: List<RouteCheckEntry> = emptyList(),
    val technical: TechnicalDetails = TechnicalDetails(),
) {
    /** True for the screen's "actively working" state. */
    val isLive: Boolean get() = status.state.isLive

    /** Resolved session start from the status, falling back to the live stats; null when neither has one. */
    val connectedAtMillis: Long? get() = status.connectedAtMillis ?: live?.connectedAtMillis

    /**
     * True only when a verified exit exists and the live state is Connected, so a stale exit
     * snapshot is not shown once the tunnel leaves Connected.
     */
    val exitVerified: Boolean get() = exit != null && status.state == ConnectionState.Connected

    companion object {
        /**
         * A plain constant: the constructor does not trim [checks] to this size, so a longer list
         * is still accepted here.
         */
        const val MAX_CHECKS = 6
    }
}
