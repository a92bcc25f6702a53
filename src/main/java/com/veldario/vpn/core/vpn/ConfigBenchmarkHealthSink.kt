package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.BenchmarkTarget
import com.veldario.vpn.core.config.ConfigBenchmarkSink
import com.veldario.vpn.core.config.ThroughputSample
import com.veldario.vpn.core.data.ConfigHealthReporter

/**
 * [ConfigBenchmarkSink] that pushes benchmark results into [ConfigHealthReporter].
 * A verified probe records a success plus its latency; an unverified "reachable"
 * result goes to [ConfigHealthReporter.recordProbeUnverified]; anything else is
 * recorded as a failed probe. Throughput and upload samples are forwarded as-is.
 */
object ConfigBenchmarkHealthSink : ConfigBenchmarkSink {
    override fun recordProbe(
        target: BenchmarkTarget,
        latencyMs: Long?,
        reachableUnverified: Boolean,
        nowMillis: Long,
    ) {
        // A zero or negative latency is not proof of a round trip, so it falls through to the
        // unverified or failed branches. The `!!` below is needed because `verified` is a local
        // val and the null check doesn't smart-cast through it.
        val verified = latencyMs != null && latencyMs > 0L
        when {
            verified -> {
                ConfigHealthReporter.recordProbe(target.identity, true, nowMillis)
                ConfigHealthReporter.recordLatency(target.identity, latencyMs!!, nowMillis)
            }
            // Only reached when latency did not verify. A verified result wins even if the
            // reachable flag is also set.
            reachableUnverified ->
                ConfigHealthReporter.recordProbeUnverified(target.identity, nowMillis)
            else -> ConfigHealthReporter.recordProbe(target.identity, false, nowMillis)
        }
    }

    override fun recordEdgePing(target: BenchmarkTarget, edgeMs: Long, nowMillis: Long) {
        ConfigHealthReporter.recordEdgePing(target.identity, edgeMs, nowMillis)
    }

    override fun recordThroughput(
        target: BenchmarkTarget,
        sample: ThroughputSample,
        nowMillis: Long,
    ) {
        // Sustained minimum if present, else the download figure.
        val sustained = sample.minSustainedKbps ?: sample.downloadKbps
        // With neither a sustained minimum nor a download figure, no throughput is recorded.
        // Upload is still forwarded on its own.
        if (sustained != null) {
            ConfigHealthReporter.recordThroughput(target.identity, sustained, nowMillis)
        }
        sample.uploadKbps?.let {
            ConfigHealthReporter.recordUpload(target.identity, it, nowMillis)
        }
    }
}
