package com.veldario.vpn.core.vpn

/**
 * Connection snapshot used by the UI.
 *
 * `connectedAtMillis` is the wall-clock moment Connected was observed, `null` while not
 * Connected. Elapsed time is computed from this absolute timestamp rather than kept as a
 * ticking duration.
 */
data class VpnConnectionSnapshot(
    val phase: VpnConnectionPhase,
    val profileId: String? = null,
    val subscriptionId: String? = null,
    val label: String? = null,
    val connectedAtMillis: Long? = null,
    val error: String? = null,
    /** Structured disconnect reason, used to explain why the tunnel dropped. */
    val reason: String? = null,
    /** Latency measured through the running tunnel; null until measured. */
    val proxyDelayMillis: Long? = null,
    /** Verdict for the egress path; null while undetermined. */
    val verifiedEgress: VerifiedEgress? = null,
    /** Best server speed seen this session (kbps). */
    val fasterServerBestKbps: Long? = null,
    /** Whether the kill switch is armed. */
    val killSwitchArmed: Boolean = false,
    /** Current reconnect/route attempt N of [routeTotal]. */
    val routeAttempt: Int? = null,
    val routeTotal: Int? = null,
    /** Reason for a failed connect, if any. */
    val failure: ConnectFailure? = null,
)
