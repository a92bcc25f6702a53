package com.veldario.vpn.ui.report

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.ui.connect.ThroughputSample
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LiveStats
import com.veldario.vpn.ui.model.LocationSummary

/**
 * UI-only state for the Connection Report. The readiness [checks] are derived via [reportChecks]
 * from the status, exit proof, live stats, [iranSmartRouting], [fasterRouteSuggested] and
 * [siteRulesMode]; the streaming tier is derived from [throughput].
 */
@Immutable
internal data class ConnectionReportUiState(
    val status: ConnectionStatus,
    val location: LocationSummary? = null,
    val exit: ExitProof? = null,
    val live: LiveStats? = null,
    /** Recent per-second throughput, the source for [streamingTier]. */
    val throughput: List<ThroughputSample> = emptyList(),
    /** Diagnostic events shown on the report timeline. */
    val events: List<ReportEvent> = emptyList(),
    val iranSmartRouting: Boolean = true,
    /** The current auto-routing bias. */
    val siteRulesMode: SiteRulesMode = SiteRulesMode.Off,
    /** Whether a faster route is currently suggested. */
    val fasterRouteSuggested: Boolean = false,
    val checking: Boolean = false,
    val checkedAtMillis: Long? = null
) {
    /**
     * These three derived values are body getters, so each read recomputes them. Checks runs
     * reportChecks on every access. Being outside the constructor, they are left out of equals,
     * hashCode and copy, so states with equal inputs compare equal.
     */
    val isLive: Boolean get() = status.state.isLive

    /** The streaming tier, derived from the recent samples. */
    val streamingTier: StreamingTier get() = StreamingTier.of(throughput)

    /** The readiness checks, derived by [reportChecks] from the current state. */
    val checks: List<ReportCheck>
        get() = reportChecks(status, exit, live, iranSmartRouting, fasterRouteSuggested, siteRulesMode)
}
