package com.veldario.vpn.core.config

import com.veldario.vpn.core.vpn.DeviceTier
import com.veldario.vpn.core.vpn.DeviceTierClassifier
import com.veldario.vpn.core.vpn.UdpTransports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Two-tier benchmark engine, independent of any scheduler.
 *
 *  - **Tier 1** ([ConfigProbe.measureLatency], [ConfigProbe.measureReachability],
 *    [ConfigProbe.measureEdgeConnectMs]) runs over the **whole pool** with bounded concurrency.
 *    Results are recorded to the [sink] as soon as each target finishes.
 *  - **Tier 2** ([ConfigProbe.measureThroughput]) runs sequentially over the fastest reachable
 *    configs per location, capped by probe count and by metered data volume.
 *
 * Nothing is measured while a VPN is active.
 *
 * A whole pass is bounded by [passTimeoutMillis] (default [DEFAULT_PASS_TIMEOUT_MS]); a pass that
 * runs out of time reports only the targets it finished.
 *
 * [runOnIo] is a convenience dispatch of [run] onto [Dispatchers.IO].
 */
class ConfigBenchmarker(
    private val probe: ConfigProbe,
    private val sink: ConfigBenchmarkSink = object : ConfigBenchmarkSink {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val topNPerLocation: Int = DEFAULT_TOP_N_PER_LOCATION,
    private val maxThroughputProbes: Int = DEFAULT_MAX_THROUGHPUT_PROBES,
    private val maxThroughputDataMb: Int = DEFAULT_MAX_THROUGHPUT_DATA_MB,
    private val passTimeoutMillis: Long = DEFAULT_PASS_TIMEOUT_MS,
    private val latencyConcurrency: Int = DEFAULT_LATENCY_CONCURRENCY,
    /** Capability tier for latency fan-out; null classifies from heap maxMemory. */
    private val deviceTier: DeviceTier? = null,
    /** Heap size source used to classify the device when [deviceTier] is null. */
    private val maxHeapBytes: () -> Long = { Runtime.getRuntime().maxMemory() },
    private val latencySamples: Int = 1,
) {
    suspend fun runOnIo(
        targets: List<BenchmarkTarget>,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
    ): BenchmarkOutcome = withContext(Dispatchers.IO) { run(targets, onProgress) }

    suspend fun run(
        targets: List<BenchmarkTarget>,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
    ): BenchmarkOutcome {
        // Never measure while a VPN is up.
        if (probe.isVpnActive()) return BenchmarkOutcome(emptyList(), true)
        // An empty target list returns without calling onProgress.
        if (targets.isEmpty()) return BenchmarkOutcome(emptyList())

        // Upper bound on progress steps. Tier 2 is planned as if every target were reachable.
        // Example: locations with 5, 2 and 1 targets, top-N 1 and cap 8 give 3 planned probes, so
        // the total is 11.
        val total = targets.size + plannedTier2Count(targets)
        val results = LinkedHashMap<String, ConfigBenchmark>()
        var done = 0

        // results and done live outside the timeout block, so whatever finished before it fired is
        // still reported.
        val completed = withTimeoutOrNull(passTimeoutMillis) {
            // Semaphore rejects zero permits, so at least one latency probe always runs at a time.
            val gate = Semaphore(effectiveLatencyConcurrency().coerceAtLeast(1))
            val progressLock = Mutex()
            coroutineScope {
                targets.map { target ->
                    async {
                        gate.withPermit {
                            ensureActive()
                            // A target skipped here records nothing and adds no progress step.
                            if (probe.isVpnActive()) return@withPermit
                            // Further latency samples are only taken once the first one succeeded.
                            val first = probe.measureLatency(target.configJson)
                            val samples = mutableListOf<Long>()
                            // Null or non-positive readings are discarded as failures. The first
                            // reading counts as an attempt either way.
                            first?.takeIf { it > 0L }?.let(samples::add)
                            var attempts = 1
                            // latencySamples of 1 or less means exactly one attempt.
                            while (samples.isNotEmpty() && attempts < latencySamples) {
                                ensureActive()
                                if (probe.isVpnActive()) break
                                attempts++
                                probe.measureLatency(target.configJson)
                                    ?.takeIf { it > 0L }
                                    ?.let(samples::add)
                            }
                            // Upper median of the successful samples: [30, 50, 70, 90] gives index
                            // 2, so 70. With no samples it falls back to the first raw reading,
                            // which is only reported when hasLatency holds.
                            val latency = samples.sorted().takeIf { it.isNotEmpty() }?.let { it[it.size / 2] } ?: first

                            // Latency counts only when most attempts produced a sample.
                            val hasLatency = samples.isNotEmpty() && samples.size * 2 > attempts
                            // Reachability is only probed when no latency sample succeeded;
                            // UDP-only transports have no TCP endpoint to probe.
                            val udpOnly = UdpTransports.hasNoTcpEndpoint(target.identity.transport)
                            val reachableUnverified = when {
                                hasLatency -> false
                                samples.isNotEmpty() -> true
                                udpOnly -> false
                                else -> runCatching {
                                    // runCatching also swallows cancellation, and any failure
                                    // counts as unreachable. The ensureActive after this block
                                    // keeps a cancelled pass from recording the result.
                                    probe.measureReachability(target.identity.host, target.identity.port)
                                }.getOrDefault(false)
                            }
                            ensureActive()
                            sink.recordProbe(target, latency.takeIf { hasLatency }, reachableUnverified, clock())

                            // Separate signal: connect time to the edge itself. Only a successful
                            // measurement is recorded; UDP-only transports are skipped.
                            if (!udpOnly) {
                                // runCatching also catches CancellationException, so a timeout
                                // during this call is swallowed here and rethrown by the
                                // ensureActive below.
                                runCatching {
                                    probe.measureEdgeConnectMs(target.identity.host, target.identity.port)
                                }.getOrNull()?.let { edgeMs ->
                                    sink.recordEdgePing(target, edgeMs, clock())
                                }
                            }
                            ensureActive()
                            // results, progress and onProgress are one critical section, so the
                            // completed count is monotonic under arbitrary handler interleavings.
                            progressLock.withLock {
                                // Checked again inside the lock because the timeout can fire while
                                // waiting for it. A cancelled pass then adds no result and reports
                                // no progress.
                                ensureActive()
                                // A duplicate subscriptionId overwrites the earlier result but
                                // still counts a progress step.
                                results[target.subscriptionId] =
                                    ConfigBenchmark(
                                        target.subscriptionId,
                                        target.locationCode,
                                        latency.takeIf { hasLatency },
                                        hasLatency,
                                        reachableUnverified,
                                    )
                                done += 1
                                onProgress(done, total)
                            }
                        }
                    }
                }.awaitAll()
            }

            // Tier 2: throughput-probe the reachable top-N fastest configs, spread by location.
            val selected = selectForThroughput(targets, results)
            for (target in selected) {
                ensureActive()
                // Returning true means the pass still counts as completed rather than timed out.
                // The remaining throughput probes are dropped.
                if (probe.isVpnActive()) return@withTimeoutOrNull true
                val sample = probe.measureThroughput(target.configJson)
                sink.recordThroughput(target, sample, clock())
                // Selected targets always have a tier-1 entry, because selection requires
                // reachable == true.
                results[target.subscriptionId]?.let { existing ->
                    results[target.subscriptionId] =
                        existing.copy(downloadKbps = sample.downloadKbps, uploadKbps = sample.uploadKbps)
                }
                // Tier 2 runs after awaitAll with no concurrent writers left, so no lock is needed
                // here.
                done += 1
                onProgress(done, total)
            }
            true
        }
        // A null completion means the pass exceeded its budget.
        val timedOut = completed == null
        // A finished pass always reports the planned total, even when some steps were skipped.
        if (!timedOut && done < total) onProgress(total, total)

        // Report the benchmarked configs in input order; a timed-out pass may lack some.
        val ordered = targets.mapNotNull { results[it.subscriptionId] }
        return BenchmarkOutcome(ordered, timedOut = timedOut)
    }

    /** Effective latency concurrency: the capability tier's ceiling, not a fixed width. */
    private fun effectiveLatencyConcurrency(): Int {
        // The heap size is passed in whole MiB, truncated: 268_435_456 bytes give 256.
        val tier = deviceTier ?: DeviceTierClassifier.classify(
            false,
            (maxHeapBytes() / (1024L * 1024L)).toInt(),
            0L,
        )
        return when (tier) {
            // LOW ignores the configured latencyConcurrency entirely.
            DeviceTier.LOW -> LOW_RAM_LATENCY_CONCURRENCY
            DeviceTier.MID -> latencyConcurrency
            // HIGH never lowers a configured width above the floor.
            DeviceTier.HIGH -> maxOf(latencyConcurrency, HIGH_TIER_LATENCY_CONCURRENCY)
        }
    }

    /** Planned Tier-2 probe count for a target set under the current data and probe caps. */
    private fun plannedTier2Count(targets: List<BenchmarkTarget>): Int {
        val topSum = targets.groupingBy { it.locationCode }.eachCount()
            .values.sumOf { minOf(it, topNPerLocation) }
        return minOf(throughputProbeCap(), topSum)
    }

    /**
     * The largest Tier-2 sample count whose data volume fits [maxThroughputDataMb], at most
     * [maxThroughputProbes].
     */
    private fun throughputProbeCap(): Int {
        // 60 MB / 1.75 MB = 34.28, truncated to 34, so the probe cap of 8 wins. Even a budget
        // below one probe's volume still allows one probe.
        val dataCap = (maxThroughputDataMb / THROUGHPUT_PROBE_DATA_MB).toInt().coerceAtLeast(1)
        return minOf(maxThroughputProbes, dataCap)
    }

    /**
     * Pick the throughput-probe set: tier-1-reachable configs only, top-N fastest per location, then
     * a deterministic ranked prefix capped by [throughputProbeCap]. When the reachable set is empty
     * nothing is selected — a throughput test cannot succeed against zero reachable configs.
     */
    private fun selectForThroughput(
        targets: List<BenchmarkTarget>,
        tier1: Map<String, ConfigBenchmark>,
    ): List<BenchmarkTarget> {
        val reachable = targets.filter { tier1[it.subscriptionId]?.reachable == true }
        if (reachable.isEmpty()) return emptyList()

        // Keep the best-ranked configs of each location.
        val topPerLocation = reachable.groupBy { it.locationCode }
            .values.flatMap { locTargets -> rankByTier1(locTargets, tier1).take(topNPerLocation) }

        // Rank the per-location picks again and keep the capped prefix.
        return rankByTier1(topPerLocation, tier1).take(throughputProbeCap())
    }

    /** Order targets by [ConfigSelection]'s ranking of their tier-1 results; unranked ones go last. */
    private fun rankByTier1(
        targets: List<BenchmarkTarget>,
        tier1: Map<String, ConfigBenchmark>,
    ): List<BenchmarkTarget> {
        val candidates = targets.map { t ->
            val b = tier1[t.subscriptionId]
            ConfigCandidate(
                t.subscriptionId,
                t.protocol,
                b?.latencyMs,
                b?.reachable ?: false,
                t.priorSuccessRate,
                t.priorAttempts,
            )
        }
        val ranked = ConfigSelection.rank(candidates)
        // sortedBy is stable, so unranked targets keep their input order behind the ranked ones.
        ranked.withIndex().associate { (i, c) -> c.subscriptionId to i }
            .let { rank -> return targets.sortedBy { rank[it.subscriptionId] ?: Int.MAX_VALUE } }
    }

    companion object {
        /** Default number of fastest reachable configs kept per location for throughput. */
        const val DEFAULT_TOP_N_PER_LOCATION = 1

        /** Default cap on throughput probes per benchmark pass. */
        const val DEFAULT_MAX_THROUGHPUT_PROBES = 8

        /** Default total metered data allowance for one pass's throughput probes. */
        const val DEFAULT_MAX_THROUGHPUT_DATA_MB = 60

        /** Data volume budgeted for one throughput probe, in MB. */
        const val THROUGHPUT_PROBE_DATA_MB = 1.75

        /** Wall-clock budget for one normal benchmark pass. */
        const val DEFAULT_PASS_TIMEOUT_MS = 60_000L
        /** Extended budget for a full-pool pass. */
        const val FULL_PASS_TIMEOUT_MS = 300_000L

        /** Default bounded Tier-1 latency concurrency. */
        const val DEFAULT_LATENCY_CONCURRENCY = 8

        /** Latency concurrency floor for HIGH tier devices. */
        const val HIGH_TIER_LATENCY_CONCURRENCY = 16
        /** Latency concurrency for LOW tier devices. */
        const val LOW_RAM_LATENCY_CONCURRENCY = 1
    }
}
