package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.telemetry.DiagnosticRouteDetail
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.core.vpn.BestLocationStore
import com.veldario.vpn.core.vpn.ConnectFailureLog
import com.veldario.vpn.core.vpn.ExitIpMemory
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.NetworkFlagStore
import com.veldario.vpn.core.vpn.VerifiedEgress
import com.veldario.vpn.core.vpn.VpnConnectArbiter
import com.veldario.vpn.core.vpn.VpnEgressVerifier
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnProbeQuorum
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DesktopVpnService : DesktopVpnSupervisorHost.Lifecycle {
    private lateinit var deps: DesktopVpnDeps
    private lateinit var applicationContext: Context
    private lateinit var engine: VpnEngine

    /** The profile of the tunnel currently being brought up or running. */
    internal var activeProfile: VpnProfile? = null
    /** Injected clock. All timestamps route through this. */
    private lateinit var clock: ServiceClock
    /**
     * Single worker for engine start/stop. Results are published back via
     * `mainHandler`.
     */
    private lateinit var engineWorker: ExecutorService
    /**
     * Separate worker for probe-only work (`measureDelay`, the exit-IP check),
     * so it never queues behind a start or stop on [engineWorker]. Results are
     * published via `mainHandler`.
     */
    private lateinit var probeExecutor: ExecutorService
    /**
     * Posts that mutate service state. Worker threads enqueue their results
     * via `mainHandler.post { ... }`.
     */
    internal lateinit var mainHandler: ServiceHandler
    /**
     * Bumped on every new connect/retry action to invalidate callbacks of an
     * in-flight previous attempt. Read on worker threads, checked again once
     * their results are posted to `mainHandler`.
     */
    @Volatile
    private var generation: Int = 0

    /** Candidates already attempted. */
    private val triedIds: MutableSet<String> = mutableSetOf()

    private var reconnectRound: Int = 0

    /** User intent: whether a connection is wanted. */
    @Volatile
    internal var userWantsConnection: Boolean = false

    /** Profile waiting to be retried; cleared on a validated connect. */
    private var waitingProfile: VpnProfile? = null

    /**
     * Candidate filter and scope of the current auto-connect round; `null`
     * when no round is in progress. Cleared on a validated connect.
     */
    private var roundCandidateFilter: Set<String>? = null
    private var roundCandidateScope: Set<String>? = null

    /** Set while a dial awaits its connectivity validation result. */
    private var dialAwaitingValidation: Boolean = false

    /** Set once the current dial passed connectivity validation. */
    private var dialValidated: Boolean = false

    /**
     * Same-route retry counter for the auto-connect round. Reset on a
     * validated connect.
     */
    private var sameRouteRetries: Int = 0

    /**
     * Local-side start retry counter. A start failure on this host retries the
     * same profile after the matching delay from [LOCAL_START_RETRY_DELAYS_MS]
     * instead of blaming the route. Reset on a validated connect.
     */
    private var localStartRetries: Int = 0

    /** Whether the current round was started by the escape hatch. */
    private var roundByEscapeHatch: Boolean = false

    /** Whether the last round advance was a check-only round. */
    private var lastRoundCheckOnly: Boolean = false

    /** How many offline rechecks the current round has attempted. */
    private var offlineRecheckRound: Int = 0

    /** Scope for preference writes, such as remembering the exit IP. */
    private lateinit var preferenceScope: CoroutineScope

    /** Kill-switch blackhole state: true while the blackhole is held. */
    private var killSwitchHeld: Boolean = false

    /** Last profile that validated. */
    private var lastWorkingProfile: VpnProfile? = null

    /** One-shot latch: egress was verified for this session. */
    @Volatile
    private var egressVerifiedThisSession: Boolean = false

    /** One-shot latch: the exit-IP check was already started for this session. */
    @Volatile
    private var exitIpCheckStarted: Boolean = false

    /** Set once a connection validated. */
    private var routesWarmed: Boolean = false

    /**
     * Set while the service is paused because the host is offline; a pending
     * local-start retry does not fire while it is set.
     */
    @Volatile
    private var pausedForOffline: Boolean = false

    /** Persisted per-profile failure log; cleared on a validated connect. */
    private lateinit var failureLog: ConnectFailureLog

    /**
     * Set while the service is paused because of the engine; a pending
     * local-start retry does not fire while it is set.
     */
    private var pausedForEngine: Boolean = false

    /** Set on the first successful validation. */
    private var planValidatedOnce: Boolean = false

    /**
     * Notification-dedup flags; re-armed on a validated connect so each
     * notice is raised once.
     */
    private var connectionLostNotified: Boolean = false
    private var waitNoticeNotified: Boolean = false

    /**
     * A start failure caused by this host, not the route: stops the engine,
     * keeps traffic contained and retries the same profile after the next
     * delay of the local retry ladder.
     */
    private fun retryAfterLocalFailure(profile: VpnProfile, reason: String) {
        stopWatchdog()
        // The blackhole goes up before the asynchronous engine stop is queued, so traffic stays
        // contained while the tunnel is down.
        installKillSwitchBlackhole()
        engineWorker.execute { engine.stop() }
        // The ladder index is read before the increment, so the first local retry uses the first
        // delay. localStartRetries must stay below the ladder size here, because an index past the
        // end throws.
        val delayMs = LOCAL_START_RETRY_DELAYS_MS[localStartRetries]
        localStartRetries++
        activeProfile = null
        VeldarioVpnStatusStore.reconnecting(profile, reason, killSwitchHeld)
        // The count is logged after the increment, so the first retry logs "retry 1". The seconds
        // use integer division, so 2500 ms logs as "2s".
        Log.w("VeldarioVpn", "start failed on this PC, not the route; retry $localStartRetries in ${delayMs / 1000}s")
        // Bumping the generation voids callbacks still in flight from the failed attempt. The
        // delayed retry captures the new value, so any later connect or retry action cancels it.
        generation++
        val retryGeneration = generation
        mainHandler.postDelayed({
            // The retry fires only if nothing newer has started, the user still wants a
            // connection, and neither offline nor engine pause is set.
            if (generation == retryGeneration && userWantsConnection && !pausedForOffline && !pausedForEngine) {
                // Allow the same profile to be picked again.
                triedIds.remove(FinalMaskPolicy.runtimeCandidateKey(profile))
                launchProfile(profile, false, reason)
            }
        }, delayMs)
    }

    /**
     * Publishes a connectivity validation result on `mainHandler`, stamped by
     * the captured generation. A delay within 1..30000 ms counts as a working
     * tunnel; anything else advances or retries.
     */
    private fun publishValidationResult(requestGeneration: Int, profile: VpnProfile, delayMs: Long) {
        // Results from a superseded attempt are dropped before any state changes.
        if (!VpnConnectArbiter.shouldPublish(requestGeneration, generation)) return
        dialAwaitingValidation = false
        val now = clock.currentTimeMillis()
        val identity = ConfigIdentity.from(profile)
        // The range is inclusive. A delay of 0 or -1 (failed measure), or anything above 30000 ms,
        // takes the failure branch.
        if (delayMs in 1..30_000) {
            routesWarmed = true
            dialValidated = true
            planValidatedOnce = true
            Log.d("VeldarioVpn", "validated delay=${delayMs}ms")
            lastWorkingProfile = profile
            VeldarioVpnStatusStore.connected(profile)
            ProblemSignals.onConnected()
            // Success health record, flushed right away.
            ConfigHealthReporter.record(
                identity,
                "connect_success",
                now,
                delayMs = delayMs,
            )
            ConfigHealthReporter.flush()
            // Full reset of the failure filtering on a healthy connect.
            failureLog.clear()
            // This reads the clock afresh instead of reusing now.
            BestLocationStore.recordOutcome(applicationContext, profile.subscriptionId, true, clock.currentTimeMillis())
            deps.onVpnConnected(applicationContext)
            // The blackhole is released only on a validated connect.
            releaseBlackhole()
            // A confirmed working route resets the rotation state.
            reconnectRound = 0
            waitingProfile = null
            roundCandidateFilter = null
            roundCandidateScope = null
            sameRouteRetries = 0
            localStartRetries = 0
            roundByEscapeHatch = false
            offlineRecheckRound = 0
            lastRoundCheckOnly = false
            connectionLostNotified = false
            waitNoticeNotified = false
            persistPlan()
            startWatchdog()
            // The follow-up probes reuse requestGeneration, which equals the current generation
            // here. Each one stops reporting once a newer action bumps it.
            startVerifiedEgressProbe(requestGeneration, profile)
            scheduleStuckCheck(requestGeneration, profile)
            maybePrewarmMediaCdns(requestGeneration, profile)
        } else {
            Log.w("VeldarioVpn", "connectivity validation failed (delay=$delayMs); tunnel up but no traffic")
            // A validation failure with physical connectivity intact is a
            // route-level signal.
            if (!isPhysicallyOffline()) NetworkFlagStore.strike(applicationContext, profile.route, "validation", wall = clock.currentTimeMillis())
            if (recordsAttemptTelemetry()) recordValidationFailure(profile, identity, now, "no traffic through proxy (validation)")
            DiagnosticReporter.emit(
                "connect_error",
                "error",
                "no traffic through proxy (validation)",
                DiagnosticRouteDetail.of(profile),
            )
            // The diagnostic is flushed before advanceOrRetry launches the next attempt.
            DiagnosticReporter.flush()
            advanceOrRetry(profile, "no traffic through proxy (validation)")
        }
    }

    // --- verified-egress probe ---------

    /**
     * Measures the proxy delay against a reachability target; `-1` means
     * failed. Up to three attempts, alternating between two targets, with a
     * short pause between them.
     */
    private fun startVerifiedEgressProbe(requestGeneration: Int, profile: VpnProfile) {
        probeExecutor.execute {
            var delayMs = -1L
            var attempt = 0
            // Attempts 0, 1 and 2 use gstatic, Cloudflare, then gstatic again. There is no pause
            // after the last attempt, so at most 2 × 1.5 s of sleeping is added.
            while (attempt < 3) {
                val url = if (attempt % 2 == 0) {
                    "https://www.gstatic.com/generate_204"
                } else {
                    "https://cp.cloudflare.com/generate_204"
                }
                // A throwing measure counts as a failed attempt (-1) instead of ending the loop.
                delayMs = runCatching { engine.measureDelay(url) }.getOrDefault(-1L)
                if (delayMs in 1..30_000) break
                if (attempt < 2) {
                    runCatching { Thread.sleep(1_500) }
                }
                attempt += 1
            }
            val tunnelWorks = delayMs in 1..30_000
            mainHandler.post {
                // A superseded generation or a switched profile never reports.
                if (!VpnConnectArbiter.shouldPublish(requestGeneration, generation)) return@post
                val currentKey = activeProfile?.let { FinalMaskPolicy.runtimeCandidateKey(it) }
                // A result measured for one profile is never applied after activeProfile switched
                // to another, or became null.
                if (currentKey != FinalMaskPolicy.runtimeCandidateKey(profile)) return@post
                if (tunnelWorks) {
                    markEgressVerified(profile)
                } else {
                    Log.d("VeldarioVpn", "verified egress unavailable: proxy_unreachable(delay=$delayMs)")
                }
            }
        }
    }

    /**
     * The tunnel proved to reach the internet: records the verified egress
     * with the country resolved from the profile, and starts the exit-IP
     * check once.
     */
    private fun markEgressVerified(profile: VpnProfile) {
        egressVerifiedThisSession = true
        val cc = CountryResolver.resolve(
            profile.label, profile.route.sni, profile.route.host,
        )
        // Keep the exit-IP fields only once the exit-IP check has started.
        val priorExit = VeldarioVpnStatusStore.snapshot().verifiedEgress
            ?.takeIf { exitIpCheckStarted }
        VeldarioVpnStatusStore.updateVerifiedEgress(
            profile,
            VerifiedEgress(
                priorExit?.ip ?: "",
                cc.code,
                cc.englishName,
                clock.currentTimeMillis(),
                "proxy_reachability",
                priorExit?.ipCountryCode,
                priorExit?.previousIp,
                priorExit?.ipUnavailable ?: false,
            ),
        )
        // The latch makes the exit-IP check run at most once per session, stamped with the
        // generation current at this point.
        if (!exitIpCheckStarted) {
            exitIpCheckStarted = true
            startExitIpCheck(generation, profile)
        }
    }

    /**
     * Side job: asks for the exit IP of the tunnel, compares it with the
     * previously seen IP of the same location and stores the new one.
     * Best-effort only: no answer leaves the exit IP unset.
     */
    private fun startExitIpCheck(myGeneration: Int, profile: VpnProfile) {
        probeExecutor.execute {
            // Any exception becomes Unavailable, so found is null and the post clears the exit IP.
            val result = runCatching { deps.exitIpCheck() }
                .getOrElse { VpnEgressVerifier.Result.Unavailable("exit_ip_check_failed") }
            val found = (result as? VpnEgressVerifier.Result.Verified)?.egress
            val location = ExitIpMemory.keyOf(profile)
            // Previous-IP lookup before the new IP is stored; a read failure
            // must not fail the check.
            val previousIp = found?.let {
                runCatching { runBlocking { deps.prefs.exitIpMemory(applicationContext) } }
                    .getOrNull()
                    ?.let { stored -> ExitIpMemory.previousFor(stored, profile) }
            }
            mainHandler.post {
                if (generation != myGeneration) return@post
                val currentKey = activeProfile?.let { FinalMaskPolicy.runtimeCandidateKey(it) }
                if (currentKey != FinalMaskPolicy.runtimeCandidateKey(profile)) return@post
                if (found == null) {
                    Log.d("VeldarioVpn", "exit ip check: no answer")
                    VeldarioVpnStatusStore.updateExitIp(profile, null)
                    return@post
                }
                VeldarioVpnStatusStore.updateExitIp(profile, found.ip, found.countryCode, previousIp)
                // Persisting runs after the status update, off the main handler, and does not
                // block it.
                preferenceScope.launch {
                    deps.prefs.rememberExitIp(applicationContext, location, found)
                }
            }
        }
    }

    /**
     * Late-probe fallback: a probe delay within range marks the active profile's
     * egress as verified, if that has not happened yet this session.
     */
    private fun markEgressVerifiedFromProbe(myGeneration: Int, delays: List<Long>) {
        // This first check may run off the main thread and only saves a post. The same flag is
        // checked again on the main handler, because another path may verify in between.
        if (egressVerifiedThisSession) return
        val best = VpnProbeQuorum.bestDelay(delays, 30_000)
        // bestDelay is capped at 30000. Anything outside 1..30000, such as -1 for all-failed
        // probes, is ignored.
        if (!(best in 1..30_000)) return
        mainHandler.post {
            if (generation != myGeneration || egressVerifiedThisSession) return@post
            // The profile is taken at post time. With no active profile, nothing is marked.
            activeProfile?.let { markEgressVerified(it) }
        }
    }

    /**
     * Post-validation pre-warm of media CDNs through the live tunnel, when
     * enabled. Each probe is logged as `warmed`/`attempted`; failures are
     * swallowed.
     */
    private fun maybePrewarmMediaCdns(requestGeneration: Int, profile: VpnProfile) {
        probeExecutor.execute {
            val enabled = runCatching {
                // If the setting cannot be read, pre-warming defaults to on.
                runBlocking { deps.mediaPrewarmEnabled(applicationContext) }
            }.getOrDefault(true)
            if (!enabled) return@execute

            for (url in MEDIA_PREWARM_URLS) {
                // The generation and profile are checked before each URL, so a switch stops the
                // loop between probes but not during one.
                if (!VpnConnectArbiter.shouldPublish(requestGeneration, generation)) return@execute
                val currentKey = activeProfile?.let { FinalMaskPolicy.runtimeCandidateKey(it) }
                if (currentKey != FinalMaskPolicy.runtimeCandidateKey(profile)) return@execute
                val delayMs = runCatching { engine.measureDelay(url) }.getOrDefault(-1L)
                // The delay is only logged and never changes service state.
                Log.d("VeldarioVpn", "media pre-warm ${if (delayMs in 1..30_000) "warmed" else "attempted"}")
            }
        }
    }

}
