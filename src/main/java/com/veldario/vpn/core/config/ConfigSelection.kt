package com.veldario.vpn.core.config

import com.veldario.vpn.core.model.VpnProtocol

/**
 * Scores and ranks config candidates. Higher score wins: reachability dominates, then history,
 * measured throughput (or latency when nothing is measured), upload, ISP prior and protocol.
 */
object ConfigSelection {

    /**
     * Below two attempts, or with no success rate, every config gets the same neutral 900, which
     * equals a 45% success rate (0.45 × 2000).
     */
    private const val MIN_ATTEMPTS_FOR_HISTORY = 2
    private const val UNKNOWN_HEALTH = 900.0

    /**
     * Penalty tiers keep reachability ahead of every bonus: unreachable -100000, unverified
     * -50000, verified last resort -20000.
     */
    private const val UNVERIFIED_PENALTY = 50_000.0
    private const val LAST_RESORT_PENALTY = 20_000.0

    // Throughput is linear up to a cap so one huge number can't dominate reachability.
    private const val THROUGHPUT_CAP_KBPS = 25_000.0
    /**
     * Linear up to the cap: 12,500 kbps adds 0.5 × 3000 = 1500, and anything at or above 25,000
     * kbps adds 3000.
     */
    private const val THROUGHPUT_WEIGHT = 3000.0

    // Upload is a separate, smaller bonus.
    private const val UPLOAD_CAP_KBPS = 10_000.0
    private const val UPLOAD_WEIGHT = 800.0

    // ISP-derived speed hint, additive prior.
    private const val ISP_PRIOR_CAP_KBPS = 25_000.0
    private const val ISP_PRIOR_WEIGHT = 800.0

    // Streaming-aware penalties, applied only when throughput has been measured.
    private const val STREAMING_MIN_USABLE_KBPS = 1_000L
    private const val STREAMING_DEAD_DATA_PENALTY = 3000.0
    private const val STREAMING_JITTER_FREE_MS = 30L
    private const val STREAMING_JITTER_WEIGHT = 4.0
    private const val STREAMING_JITTER_MAX_PENALTY = 400.0

    /** Static per-protocol prior added to every score. */
    private fun protocolWeight(p: VpnProtocol): Double = when (p) {
        // At most 60 points, so the protocol only decides between otherwise close scores.
        VpnProtocol.VlessReality -> 60.0
        VpnProtocol.VlessWsCdn -> 45.0
        VpnProtocol.TrojanTls -> 32.0
        VpnProtocol.Vmess -> 22.0
        VpnProtocol.Shadowsocks -> 16.0
        VpnProtocol.WireGuard -> 12.0
        VpnProtocol.Unknown -> 0.0
    }

    /** Anti-flap: a new pick must beat the incumbent by a real margin on replace. Used ONLY to stay
     *  stable when an already-healthy config is still usable. */
    private const val HYSTERESIS_SCORE_MARGIN = 150.0
    private const val HYSTERESIS_LATENCY_MARGIN_MS = 20L
    private const val HYSTERESIS_LATENCY_MARGIN_FRACTION = 0.15

    /**
     * Scores a candidate; higher is better. `streamingWeighting` (default true) adds penalties for
     * low measured throughput and high jitter.
     */
    fun score(c: ConfigCandidate, streamingWeighting: Boolean = true): Double {
        var s = 0.0
        // HARD reachability penalty — dominates usefulness so an unreachable/unverified config is a last resort.
        if (!c.reachable) s -= 100_000.0
        else if (c.reachableUnverified) s -= UNVERIFIED_PENALTY

        // A verified-reachable config flagged as last resort still ranks below the other verified ones.
        if (c.lastResort && c.reachable && !c.reachableUnverified) s -= LAST_RESORT_PENALTY

        // Historical success rate (0..1) once enough attempts exist, else a neutral health value.
        s += if (c.attempts >= MIN_ATTEMPTS_FOR_HISTORY && c.successRate != null) {
            c.successRate.coerceIn(0.0, 1.0) * 2_000.0
        } else UNKNOWN_HEALTH
        if (c.recentlyFailed) s -= 600.0

        // RANKING: measured throughput (plus jitter when streaming-aware) when available, else latency.
        val measuredThroughput = c.throughputKbps
        val hasMeasuredTput = measuredThroughput != null && c.throughputSamples >= 1
        // Latency maps 0..1200 ms onto +600..-600. That is worth ±60 next to measured throughput,
        // or ±210 without it.
        if (hasMeasuredTput) {
            // Throughput is the primary signal once data has actually moved.
            val rankingThroughput = measuredThroughput!!
            val tputFactor = (rankingThroughput.coerceAtLeast(0L) / THROUGHPUT_CAP_KBPS).coerceAtMost(1.0)
            s += tputFactor * THROUGHPUT_WEIGHT

            // Latency only adds a small bonus next to measured throughput.
            c.rankingLatencyMs?.let { latencyMs ->
                s += (600 - latencyMs.coerceIn(0L, 1_200L)) * 0.1
            }

            if (streamingWeighting) {
                // A measured 500 kbps earns only 60 throughput points, so the net result is -2940.
                if (rankingThroughput < STREAMING_MIN_USABLE_KBPS) s -= STREAMING_DEAD_DATA_PENALTY
                c.jitterMs?.let { j ->
                    val excess = (j - STREAMING_JITTER_FREE_MS).coerceAtLeast(0L).toDouble()
                    // Jitter of 80 ms costs (80 - 30) × 4 = 200. The 400 cap is reached at 130 ms.
                    s -= (excess * STREAMING_JITTER_WEIGHT).coerceAtMost(STREAMING_JITTER_MAX_PENALTY)
                }
            }
        } else {
            // No measured data path yet — order by latency with a larger weight.
            c.rankingLatencyMs?.let { latencyMs ->
                s += (600 - latencyMs.coerceIn(0L, 1_200L)) * 0.35
            }
        }
        // Upload is additive-only, applied whenever a positive upload speed is known.
        c.uploadKbps?.takeIf { it > 0L }?.let { upload ->
            s += (upload.coerceAtLeast(0L) / UPLOAD_CAP_KBPS).coerceAtMost(1.0) * UPLOAD_WEIGHT
        }
        // ISP speed hint: additive prior.
        c.ispRankKbps?.let { hint ->
            s += (hint.coerceAtLeast(0) / ISP_PRIOR_CAP_KBPS).coerceAtMost(1.0) * ISP_PRIOR_WEIGHT
        }
        // Static protocol prior: additive ONLY; unknown protocols get 0.
        s += protocolWeight(c.protocol)
        return s
    }

    /** Returns the ranked list (best first). */
    fun rank(
        candidates: List<ConfigCandidate>,
        streamingWeighting: Boolean = true,
        incumbentId: String? = null,
    ): List<ConfigCandidate> {
        // Ties break on subscriptionId ascending so equal scores keep a stable order.
        val byScore = compareByDescending<ConfigCandidate> { score(it, streamingWeighting) }
            .thenBy { it.subscriptionId }
        val sorted = candidates.sortedWith(byScore)
        if (incumbentId == null) return sorted
        // If the incumbent is not among the candidates, the plain ranking is returned.
        val incumbent = sorted.firstOrNull { it.subscriptionId == incumbentId } ?: return sorted
        val challenger = sorted.first()
        if (challenger.subscriptionId == incumbent.subscriptionId) return sorted
        // If the incumbent holds, it moves to the front and the rest keep their score order.
        return if (challengerBeatsIncumbent(challenger, incumbent, streamingWeighting)) sorted
        else listOf(incumbent) + sorted.filter { it.subscriptionId != incumbent.subscriptionId }
    }

    /** Convenience: the single best candidate, or null if empty. */
    fun pickBest(
        candidates: List<ConfigCandidate>,
        streamingWeighting: Boolean = true,
        incumbentId: String? = null,
    ): ConfigCandidate? = rank(candidates, streamingWeighting, incumbentId).firstOrNull()

    private fun challengerBeatsIncumbent(
        challenger: ConfigCandidate,
        incumbent: ConfigCandidate,
        streamingWeighting: Boolean,
    ): Boolean {
        val challengerScore = score(challenger, streamingWeighting)
        val incumbentScore = score(incumbent, streamingWeighting)
        // An equal score keeps the incumbent.
        if (challengerScore <= incumbentScore) return false
        // A large score win always replaces the incumbent even if its latency isn't the lowest.
        if (challengerScore - incumbentScore >= HYSTERESIS_SCORE_MARGIN) return true
        // Otherwise only replace on a real ping gain (the fixed floor or 15% of the incumbent's latency).
        val challengerLatency = challenger.rankingLatencyMs; val incumbentLatency = incumbent.rankingLatencyMs
        // Either gain rule is enough, so the bar is the smaller of 20 ms and 15%. At 100 ms a 15
        // ms gain wins; at 200 ms, 20 ms is needed.
        if (challengerLatency != null && incumbentLatency != null && incumbentLatency > 0) {
            val gain = incumbentLatency - challengerLatency
            if (gain >= HYSTERESIS_LATENCY_MARGIN_MS) return true
            if (gain >= incumbentLatency * HYSTERESIS_LATENCY_MARGIN_FRACTION) return true
        }
        // With a small score win and a latency missing on either side, the incumbent stays.
        return false
    }
}
