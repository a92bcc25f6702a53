package com.veldario.vpn.core.config

/**
 * отчёт прогона: сколько конфигов в Tier 1 / с замером скорости в Tier 2,
 * пропущен ли прогон, сработал ли лимит времени.
 */
data class BenchmarkOutcome(
    val results: List<ConfigBenchmark>,
    val skipped: Boolean = false,
    val timedOut: Boolean = false,
) {
    val tier1Count: Int get() = results.size
    /**
     * Either a download or an upload measurement is enough to count as Tier 2.
     */
    val tier2Count: Int get() = results.count { it.downloadKbps != null || it.uploadKbps != null }
}
