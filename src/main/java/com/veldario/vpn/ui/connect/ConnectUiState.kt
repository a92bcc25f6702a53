package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.vpn.BestLocationState
import com.veldario.vpn.core.vpn.ConnectFailure
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.ConnectionCopyEntry
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.connection.ExitIpUi
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.globe.GlobeCandidate
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LiveStats
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.model.UpdatePillUi

/**
 * Everything the connect screen draws, as one value.
 */
@Immutable
data class ConnectUiState(
    val status: ConnectionStatus,
    /**
     * What to *say* about [status]. Defaults to what the state implies; a
     * caller may override it.
     */
    val copy: ConnectionCopyEntry = ConnectionCopy.of(status),
    val location: LocationSummary? = null,
    val service: ServiceSummary? = null,
    val live: LiveStats? = null,
    /** What is known of the exit flow (see `ExitProof`), or null. */
    val exit: ExitProof? = null,
    val banner: ConnectBanner? = null,
    val unreadNotifications: Int = 0,
    /** Show the route warm-up hint under the timer. */
    val showRouteWarmupHint: Boolean = false,
    /** The screen is still loading. */
    val loading: Boolean = false,
    val smartChoiceAvailable: Boolean = false,
    val updatePill: UpdatePillUi? = null,
    val switchAccountId: String? = null,
    val best: BestLocationState = BestLocationState(),
    val failure: ConnectFailure? = null,
    val candidates: List<GlobeCandidate> = emptyList(),
    /** The code of the country currently being tried, or null when none is. */
    val tryingCountry: String? = null,
    val countries: List<String> = emptyList(),
    val routeCount: Int = 0,
    /** Throughput samples. */
    val throughput: List<Long> = emptyList(),
    val exitIp: ExitIpUi? = null,
) {
    /**
     * The instant the live session began, epoch millis, or null when the
     * session is not live.
     */
    val sessionStartedAtMillis: Long?
        get() = if (status.state.isLive) {
            // The status timestamp wins, and the one in live stats is used only when the status
            // carries none. Null from both means the session is live but its start is unknown.
            status.connectedAtMillis ?: live?.connectedAtMillis
        } else {
            // Any non-live state gives null, even if a start time is still recorded on status.
            null
        }

    /** What happened, for the two states a cause belongs to. */
    val reasonLine: Copy?
        get() = when (status.state) {
            // Only these two states get a reason line. In every other state a set reason is
            // ignored here.
            ConnectionState.Reconnecting,
            ConnectionState.KillSwitchBlocked,
                -> ConnectReasons.of(status.reason)
            else -> null
        }

    /**
     * With no live stats, null reaches LatencyGrade.of, which decides the grade for a missing
     * ping.
     */
    val pingGrade: LatencyGrade get() = LatencyGrade.of(live?.pingMillis)
}
