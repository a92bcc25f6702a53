package com.veldario.vpn.ui.shell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.veldario.vpn.core.config.BenchmarkableConfig
import com.veldario.vpn.core.config.ConfigBenchmarker
import com.veldario.vpn.core.config.buildBenchmarkTargets
import com.veldario.vpn.core.config.shouldOpportunisticallyRebenchmark
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.data.SpeedSampleReporter
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.vpn.ConfigBenchmarkHealthSink
import com.veldario.vpn.core.vpn.ConfigColdProbe
import com.veldario.vpn.core.vpn.DeviceTierClassifier
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.screens.BenchmarkUiState
import com.veldario.vpn.ui.screens.SpeedTestMode
import com.veldario.vpn.ui.screens.benchmarkServerLabel
import com.veldario.vpn.ui.screens.canStartVpn

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the manual "Speed test" lifecycle: benchmarks the startable subscriptions (optionally
 * narrowed to one account group via [launch]'s `accountKey`), publishes progress and results
 * through [state] and bumps [nonce] on each fresh result.
 *
 * Import-time passes are bounded by a 60 s timeout and fall back to Idle when it expires; a
 * cancelled pass that was still Running falls back to Idle; only `full` passes upload their
 * samples through SpeedSampleReporter.
 */
@Stable
class SpeedTestController(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val repository: VeldarioRepository,
    private val dashboard: () -> DashboardState?,
    private val connectedGate: () -> Boolean,
    /**
     * The current account's subscription-id scope, or null when unknown. Read once per plain
     * manual launch; null leaves the pass unrestricted.
     */
    private val accountScope: () -> Set<String>? = { null },
) {
    // Only this class writes state, and Compose readers recompose on each change.
    var state: BenchmarkUiState by mutableStateOf(BenchmarkUiState.Idle)
        private set
    var nonce: Int by mutableIntStateOf(0)
        private set
    val running: Boolean get() = state is BenchmarkUiState.Running

    // The current pass, compared by identity so that older passes can tell they were superseded.
    private var job: Job? = null

    /** Start (or restart) a pass. No-op while connected. A re-run cancels an in-flight pass. */
    fun launch(importTime: Boolean, full: Boolean = false, accountKey: String? = null, mode: SpeedTestMode = SpeedTestMode.Speed) {
        if (connectedGate()) return
        job?.cancel()
        // Import-time and account-group launches run unscoped; a plain manual launch narrows the
        // pass to the current account's subscription ids (unrestricted if that lookup fails).
        val scopeIds: Set<String>? = when {
            importTime -> null
            accountKey != null -> null
            else -> runCatching { accountScope() }.getOrNull()
        }
        // LAZY so [job] already holds this pass before its body runs and compares against it,
        // letting a superseded pass tell itself apart from the current one.
        val pass = scope.launch(start = CoroutineStart.LAZY) {
            val me = coroutineContext.job
            try {
                val timedOut = if (importTime) {
                    // run returns Unit, so a null result can only mean the 60 000 ms budget
                    // expired. Import-time passes always run with full = false and therefore never
                    // upload samples.
                    withTimeoutOrNull(60_000L) { run(full = false, accountKey = accountKey, mode = mode, scopeIds = scopeIds) } == null
                } else {
                    run(full = full, accountKey = accountKey, mode = mode, scopeIds = scopeIds)
                    false
                }
                // The job identity check stops a pass that a newer launch superseded from
                // resetting the newer pass's state.
                if (timedOut && job === me && state is BenchmarkUiState.Running) {
                    // Timed out while still Running: fall back to Idle.
                    state = BenchmarkUiState.Idle
                }
            } finally {
                // Cancelled while still Running: never leave the section wedged, unless a newer
                // pass already took ownership of [job].
                if (!me.isActive && job === me && state is BenchmarkUiState.Running) {
                    state = BenchmarkUiState.Idle
                }
            }
        }
        job = pass
        pass.start()
    }

    /** Cancel any pass and reset to Idle. */
    fun cancel() {
        // Clearing job makes isCurrent false for the cancelled pass, so it can no longer paint
        // progress or a result. Idle is set here rather than left to that pass's finally block.
        job?.cancel()
        job = null
        state = BenchmarkUiState.Idle
    }

    /**
     * Stop-on-connect: cancels any in-flight pass. Drops a Running pass to Idle so the section
     * hides, but leaves a Done result painted.
     */
    fun cancelForConnect() {
        // Unlike cancel, this only touches state when it is Running, so a finished Done result
        // stays visible.
        job?.cancel()
        job = null
        if (state is BenchmarkUiState.Running) state = BenchmarkUiState.Idle
    }

    /** Cancel any pass and clear to Idle; same as [cancel]. */
    fun reset() {
        cancel()
    }

    /**
     * Opportunistically re-benchmark through the regular [launch] machinery when the last-run
     * marker says it is due. Does nothing while connected or while a pass is already running.
     */
    fun maybeRunOpportunistically() {
        // Checking running first matters because launch cancels any in-flight pass. Without it, an
        // opportunistic run would abort a manual one.
        if (connectedGate() || running || job?.isActive == true) return
        val last = SpeedBenchmarkMarker.lastRunAt(appContext)
        val now = System.currentTimeMillis()
        if (shouldOpportunisticallyRebenchmark(last, now, connectedGate())) launch(importTime = false)
    }

    // isActive turns false once the pass is cancelled, and the identity check fails once a newer
    // launch or cancel has replaced or cleared job. Both must hold before this pass may write
    // state.
    private fun isCurrent(pass: Job): Boolean = pass.isActive && job === pass

    /**
     * `scopeIds` limits which subscriptions may be benchmarked: null = no restriction. Combined
     * below with `canStartVpn` and the optional `accountKey` grouping filter.
     */
    private suspend fun run(
        full: Boolean,
        accountKey: String?,
        mode: SpeedTestMode,
        scopeIds: Set<String>? = null,
    ) {
        // No-op while connected.
        if (connectedGate()) return
        // Prefer a fresh server set from the repository; fall back to the in-memory dashboard
        // when the fetch fails or yields nothing.
        val servers = runCatching { repository.dashboard() }.getOrNull() ?: dashboard()
        val subscriptions = servers?.subscriptions.orEmpty()
        // Maps a subscription id to its account group key. A subscription with no entry forms its
        // own group, keyed by its own id.
        val keys = servers?.subscriptionGroupKeys.orEmpty()
        val targetSubs = subscriptions.filter { subscription ->
            // Same startability rule as the auto-connect gate.
            if (!canStartVpn(subscription)) return@filter false
            // accountKey == null means "benchmark every detected group".
            if (accountKey != null && (keys[subscription.id] ?: subscription.id) != accountKey) return@filter false
            // Caller-computed scope: null = unrestricted.
            scopeIds == null || subscription.id in scopeIds
        }
        // Returning here leaves state, nonce and the run marker untouched, so whatever was showing
        // stays and the marker is not advanced.
        if (targetSubs.isEmpty()) return
        // This device's observed route stats for these configs, used when building the targets.
        val psiphonRoutes = ConfigHealthReporter.routeStats(appContext)
        // Fetch each target's connect profile; skip if its fetch failed (un-fetchable).
        val configs = targetSubs.mapNotNull { subscription ->
            runCatching { repository.vpnProfile(subscription.id) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()?.let { profile -> BenchmarkableConfig(subscription, profile) }
        }
        val targets = buildBenchmarkTargets(configs, psiphonRoutes)
        // Profiles that failed to fetch were dropped above, so when every fetch fails the pass
        // also ends here without any change to state.
        if (targets.isEmpty()) return
        // Subscription id → human server name, display only.
        val serverLabels: Map<String, String> = configs.associate { it.subscription.id to benchmarkServerLabel(it.subscription) }
        // Identity of THIS pass: a newer launch cancels it and then owns `state`, so this older
        // body must not repaint afterwards.
        val me = coroutineContext.job
        if (!me.isActive) return
        // The total counts targets rather than subscriptions, because unfetchable profiles are
        // already excluded.
        state = BenchmarkUiState.Running(0, targets.size, mode)
        // Only the probe budgets, timeout and sample count vary by mode.
        val s = speedTestSettings(full, mode)
        val benchmarker = ConfigBenchmarker(
            probe = ConfigColdProbe(appContext),
            sink = ConfigBenchmarkHealthSink,
            topNPerLocation = s.topNPerLocation,
            maxThroughputProbes = s.maxThroughputProbes,
            passTimeoutMillis = s.passTimeoutMillis,
            deviceTier = DeviceTierClassifier.fromContext(appContext),
            latencySamples = s.latencySamples,
        )
        // Progress reported to a superseded or cancelled pass is dropped rather than painted.
        val outcome = benchmarker.runOnIo(targets) { done, total ->
            if (isCurrent(me)) state = BenchmarkUiState.Running(done, total, mode)
        }
        // A newer pass cancelled ours mid-flight: its state must not be painted over.
        if (!isCurrent(me)) return
        state = BenchmarkUiState.Done(
            tier1 = outcome.tier1Count,
            tier2 = outcome.tier2Count,
            skipped = outcome.skipped,
            timedOut = outcome.timedOut,
            results = outcome.results,
            displayNames = serverLabels,
            mode = mode,
        )
        // Each fresh result nudges the Import Servers section to refresh its per-server speed.
        nonce++
        // Record the run for the opportunistic re-benchmark gate.
        SpeedBenchmarkMarker.markRun(appContext, System.currentTimeMillis())
        // Upload samples from full passes only; a failed upload is ignored.
        if (!full) return
        runCatching { SpeedSampleReporter.reportRun(appContext, outcome.results, targets) }
    }
}

/** Routes per country measured in a full speed test. */
const val MANUAL_SPEED_ROUTES_PER_COUNTRY = 2

/** Latency samples per server in ping and full speed tests. */
const val MANUAL_LATENCY_SAMPLES = 3

/** Picks the speed-test limits for the given mode and scope. */
fun speedTestSettings(
    full: Boolean,
    mode: SpeedTestMode = SpeedTestMode.Speed,
): SpeedTestSettings = when {
    // Latency-only sweep of the complete server set with several samples. No download.
    mode == SpeedTestMode.Ping -> SpeedTestSettings(
        topNPerLocation = Int.MAX_VALUE,
        maxThroughputProbes = 0,
        passTimeoutMillis = 300_000L,
        latencySamples = MANUAL_LATENCY_SAMPLES,
    )
    // Full run: no limit on throughput probes, several routes per country.
    full -> SpeedTestSettings(
        topNPerLocation = MANUAL_SPEED_ROUTES_PER_COUNTRY,
        maxThroughputProbes = Int.MAX_VALUE,
        passTimeoutMillis = 300_000L,
        latencySamples = MANUAL_LATENCY_SAMPLES,
    )
    // Quick run: one route per country and a bounded number of probes.
    else -> SpeedTestSettings(
        topNPerLocation = 1,
        maxThroughputProbes = 8,
        passTimeoutMillis = 60_000L,
    )
}
