/*
 * Holds success, failure, latency and throughput records for one route, identified by host, port,
 * protocol and transport.
 */
package com.veldario.vpn.core.cache

data class ConfigHealthStat(
    val host: String,
    val port: Int,
    val protocol: String,
    val transport: String,
    val attempts: Int,
    val successes: Int,
    val failures: Int,
    val lastSuccessAt: Long,
    val lastFailureAt: Long,
    val bestThroughputKbps: Long = 0,
    val throughputSamples: Int = 0,
    val bestUploadKbps: Long = 0,
    val bestLatencyMs: Long = 0,
    val probeAttempts: Int = 0,
    val unverifiedReachable: Int = 0,
    val lastTunVerifiedAt: Long = 0,
    val bestEdgePingMs: Long = 0,
    val lastLatencyAt: Long = 0,
    val lastThroughputAt: Long = 0,
    val lastVerifiedAt: Long = 0,
    val bestRecentThroughputKbps: Long = 0,
    val recentThroughputSamples: Int = 0,
) {
    /**
     * Joins the four route fields with "|", so host h, port 443, protocol p and transport t give
     * "h|443|p|t".
     */
    val routeKey: String get() = "$host|$port|$protocol|$transport"

    /**
     * Uses the recent best only when at least one recent sample exists; with zero recent samples
     * it falls back to the all-time best.
     */
    val effectiveThroughputKbps: Long
        get() = if (recentThroughputSamples > 0) bestRecentThroughputKbps else bestThroughputKbps

    val effectiveThroughputSamples: Int
        get() = if (recentThroughputSamples > 0) recentThroughputSamples else throughputSamples
}
