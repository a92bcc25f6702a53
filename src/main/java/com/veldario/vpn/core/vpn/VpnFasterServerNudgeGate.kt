package com.veldario.vpn.core.vpn

/**
 * Decides when the "a materially faster server exists" nudge may fire:
 * the session must be stuck below a throughput floor over a sustained
 * healthy streak, and a candidate must beat the current best by a margin.
 */
object VpnFasterServerNudgeGate {
    fun sessionStuck(bestDownlinkKbps: Long, healthyStreak: Int, floorKbps: Long, minHealthyStreak: Int): Boolean =
        bestDownlinkKbps < floorKbps && healthyStreak >= minHealthyStreak

    /**
     * A best of zero is treated as 1. With a best of 500 and a margin of 2, the candidate must
     * exceed 1000 and also reach minCandidateKbps.
     */
    fun materiallyBetter(candidateKbps: Long, currentBestKbps: Long, marginMultiple: Int, minCandidateKbps: Long): Boolean =
        candidateKbps >= minCandidateKbps && candidateKbps > currentBestKbps.coerceAtLeast(1L) * marginMultiple
}
