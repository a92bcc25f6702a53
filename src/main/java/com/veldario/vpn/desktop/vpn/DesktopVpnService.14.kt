package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.engine.EngineEvent
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.telemetry.EntryReach
import com.veldario.vpn.core.telemetry.EntryStage
import com.veldario.vpn.core.vpn.LocalLinkReachability
import com.veldario.vpn.core.vpn.RouteSentinel
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.NetworkInfo
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow

/**
 * Desktop implementation of [DesktopVpnSupervisorHost.Lifecycle].
 */
internal class DesktopVpnService(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val appPreferences: LocalAppPreferences,
    @Suppress("UNUSED_PARAMETER") private val allowLanSetting: StateFlow<Boolean>,
    deps: DesktopVpnDeps,
) : DesktopVpnSupervisorHost.Lifecycle {

    private val clock: ServiceClock = deps.clock
    private val engine: VpnEngine = deps.engine
    private val port: DesktopEnginePort = deps.port

    /**
     * Runs engine delay measurements and entry probes off the main thread.
     */
    private val probeExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "vpn-probe").apply { isDaemon = true }
    }

    private val mainHandler: ServiceHandler = deps.mainHandler

    /** Compared against the generation captured when asynchronous work started; a mismatch makes that work stale. */
    @Volatile private var generation = 0

    @Volatile
    private var userWantsConnection = false

    private var pausedForOffline = false

    /** Hands engine events over to the main handler. */
    private val engineListener: (EngineEvent) -> Unit = { event ->
        mainHandler.post { onEngineEvent(event) }
    }

    /**
     * Runs off the main thread after a wake: checks whether the network is back, then resumes
     * from the offline pause or re-arms the recheck.
     */
    private fun wakeReconnectCheck(
        physicallyOffline: Boolean,
        ipRoutes: List<Pair<String, Int>>,
        strictDns: Boolean,
        work: Long,
        checkGeneration: Int,
    ) {
        // Rung 1 — local link check
        val dnsOnline = if (physicallyOffline) false else runCatching {
            // An exception in the link check counts as offline.
            LocalLinkReachability.checkWith(
                dnsProbe = port::probeEndpoint,
                requireDns = strictDns,
            ) == LocalLinkReachability.State.Online
        }.getOrDefault(false)
        // Rung 2 — direct IP routes, only when the link check did not pass
        val ipAnswered: Set<Pair<String, Int>> = if (physicallyOffline || dnsOnline || ipRoutes.isEmpty()) emptySet()
        else runCatching {
            RouteSentinel.check(
                ordered = ipRoutes,
                probeTimeoutMs = 8_000L,
                measureDial = true,
                probe = port::probeEndpoint,
            ).reachable
        }.getOrDefault(emptySet())
        // Either a passing link check or any answering IP route counts as online.
        val onlineNow = dnsOnline || ipAnswered.isNotEmpty()
        mainHandler.post {
            // Ends the alarm work before the staleness check, so stale checks release it too.
            endAlarmWork(work)
            // Stale if the session changed while measuring
            if (generation != checkGeneration || !userWantsConnection || !pausedForOffline) return@post
            if (onlineNow) {
                resumeFromOfflinePause(
                    reason = "network_restored",
                    answeredIpEndpoints = ipAnswered,
                )
            } else {
                scheduleOfflineRecheck()
            }
        }
    }

    /**
     * Measures all [urls] in parallel and returns the first delay in 1..30000 ms; otherwise the
     * last delay seen, or -1 when nothing answered before the deadline.
     */
    private fun firstPassingDelay(urls: List<String>, timeoutMs: Long): Long {
        val completion = ExecutorCompletionService<Long>(probeExecutor)
        // URLs the executor rejects are dropped, so the loop below waits only for futures that
        // exist.
        val submitted = urls.mapNotNull { url ->
            try {
                completion.submit { engine.measureDelay(url) }
            } catch (e: RejectedExecutionException) {
                null
            }
        }
        val deadline = clock.elapsedRealtime() + timeoutMs
        var last = -1L
        try {
            // Each poll takes exactly one finished future, so there are never more polls than
            // submissions.
            repeat(submitted.size) {
                val remaining = deadline - clock.elapsedRealtime()
                // The deadline is shared by every poll. With timeoutMs 5000 and a first result at
                // 3000 ms, the remaining results get only 2000 ms between them.
                if (remaining <= 0L) return last
                val done = completion.poll(remaining, TimeUnit.MILLISECONDS) ?: return last
                // A measurement that threw counts as -1.
                val delay = runCatching { done.get() }.getOrDefault(-1L)
                // Only 1..30000 ms counts as passing. Zero, negative or larger values, for example
                // 45000, are kept as the fallback and the loop goes on.
                if (delay in 1L..30_000L) return delay
                last = delay
            }
            return last
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt()
            return last
        } finally {
            // Cancels every measurement still queued or running, so unused ones do not keep the
            // single probe thread busy after a result is returned.
            submitted.forEach { it.cancel(true) }
        }
    }

    /** One delay measurement with a deadline; -1 when rejected, failed or timed out. */
    private fun measureDelayBounded(url: String, timeoutMs: Long = activeProbeTimeoutMs()): Long {
        val future = try {
            probeExecutor.submit(Callable { engine.measureDelay(url) })
        } catch (e: RejectedExecutionException) {
            return -1L
        }
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // On a timeout or failure the measurement is cancelled, so it does not hold the single
            // probe thread.
            future.cancel(true)
            -1L
        }
    }

    private fun recordValidationFailure(profile: VpnProfile, identity: ConfigIdentity, now: Long, reason: String) {
        // Read before probing, so the record carries the label from when the failure happened.
        val networkLabel = ConfigHealthReporter.networkLabel()
        val record: (String) -> Unit = { stageReason ->
            ConfigHealthReporter.record(identity, "connect_failure", now, stageReason, networkLabel = networkLabel)
            ConfigHealthReporter.flush()
        }
        val entry = EntryStage.targetOf(profile)
        if (entry == null) {
            // With no entry target there is nothing to probe, so the plain reason is recorded at
            // once.
            record(reason)
            return
        }
        val networkBefore = NetworkInfo.last
        try {
            // The entry probe's verdict only counts if the network did not change while probing.
            probeExecutor.execute {
                val reach = runCatching {
                    port.probeEntry(entry.host, entry.port, entry.tlsServerName, 4_000L)
                }.getOrDefault(EntryReach.Unjudged)
                // If the network changed while probing, the verdict is downgraded to Unjudged.
                val judged = if (NetworkInfo.last == networkBefore) reach else EntryReach.Unjudged
                record(EntryStage.reasonOf(judged, reason))
            }
        } catch (e: RejectedExecutionException) {
            // If the executor rejects the task, the failure is still recorded, just without an
            // entry verdict.
            record(reason)
        }
    }

    private class PendingRound(
        val generation: Int,
        val work: Long,
        val candidates: List<VpnProfile>,
        val waiting: VpnProfile,
        val reason: String,
        val dialReason: String,
        val afterDials: Boolean,
        val escapeHatchBefore: Boolean,
        val ladder: Boolean,
        val strictDns: Boolean,
        val notBefore: Long,
        val patienceMs: Long,
        val lastResort: MutableSet<String>,
    )

    companion object {
        /** Whether the app is in the foreground; process-wide, not tied to one service instance. */
        @Volatile
        var appForeground = false

        /** Installs the factory the supervisor host uses to create and start the service. */
        fun register() {
            DesktopVpnSupervisorHost.setFactory { context, preferences, desktop ->
                DesktopVpnService(context, preferences, desktop.allowLan, DesktopVpnDeps.production(context)).also {
                    // Every instance the factory creates is started before being returned.
                    it.start()
                }
            }
        }
    }
}
