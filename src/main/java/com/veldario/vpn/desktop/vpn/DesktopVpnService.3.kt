package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.data.VpnPlanSnapshot
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.RouteCheckBoard
import com.veldario.vpn.core.vpn.VpnConnectArbiter
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnStartOptions
import com.veldario.vpn.core.vpn.VpnStartResult
import com.veldario.vpn.core.vpn.XdriveTransport
import com.veldario.vpn.platform.Log
import com.veldario.vpn.ui.copy.Copy
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ExecutorService

class DesktopVpnService(deps: DesktopVpnDeps) : DesktopVpnSupervisorHost.Lifecycle {
    private val deps: DesktopVpnDeps = deps
    private val port = this.deps.port
    private val engine: VpnEngine = this.deps.engine
    private val clock = this.deps.clock
    private val engineWorker: ExecutorService = this.deps.engineWorker
    private val probeExecutor: ExecutorService = this.deps.probeExecutor
    internal val mainHandler = ServiceHandler(this.deps.mainHandler)
    // Recovery state is handled on [mainHandler]; values that worker threads also
    // read or write are volatile.
    internal var activeProfile: VpnProfile? = null
    private var connectStartedAtMillis: Long = 0L
    @Volatile private var generation: Int = 0
    @Volatile private var planProfiles: List<VpnProfile> = emptyList()
    private val triedIds: MutableSet<String> = mutableSetOf()
    private var reconnectRound: Int = 0
    @Volatile internal var userWantsConnection: Boolean = false
    private var selectedSubscriptionId: String = ""
    private var awaitingRetry: Boolean = false
    private var waitingProfile: VpnProfile? = null
    private var roundCandidateFilter: Set<String>? = null
    private var roundCandidateScope: Set<String>? = null
    private var dialAwaitingValidation: Boolean = false
    private var dialEngineStarted: Boolean = false
    private var dialValidated: Boolean = false
    private var dialCheckFailedAtStart: Boolean = false
    private var sameRouteRetries: Int = 0
    private var localStartRetries: Int = 0

    private var pickFailedAtElapsedMs: Long = 0L
    private var pickLastDialAtElapsedMs: Long = 0L
    private var roundByEscapeHatch: Boolean = false
    private var lastRoundCheckOnly: Boolean = false
    private var lastScreenPullAtMs: Long = 0L
    private var lastNetworkRetryAtMs: Long = -1L
    private var pendingRetryAtElapsedMs: Long = Long.MAX_VALUE
    private var networkChangedDuringWait: Boolean = false
    private var offlineRecheckRound: Int = 0
    private var selectedLocationLabel: String = ""

    // Settings that may flip while the tunnel runs: read on each dial and written
    // from the preference worker thread, so they are volatile.
    @Volatile internal var killSwitchEnabled: Boolean = false
    @Volatile private var quicMode: String = QUIC_MODE_ADAPTIVE
    @Volatile private var forceBlockQuicThisSession: Boolean = false
    @Volatile private var adaptiveQuicEnabled: Boolean = false
    @Volatile internal var automaticSwitchEnabled: Boolean = false
    private var killSwitchHeld: Boolean = false
    private var routesWarmed: Boolean = false
    private var pausedForOffline: Boolean = false
    private var waitNotice: Copy? = null
    private var pausedForEngine: Boolean = false
    private val engineWaitToken = Any()
    private var connectionLostNotified: Boolean = false
    private var waitNoticeNotified: Boolean = false

    /**
     * Clears per-round recovery state only. generation, activeProfile and userWantsConnection are
     * left as they are, so in-flight results are still judged against the current generation.
     */
    private fun resetRecoveryState() {
        dropPendingRound()
        clearRouteChecks()
        dialAwaitingValidation = false
        triedIds.clear()
        reconnectRound = 0
        pausedForOffline = false
        awaitingRetry = false
        waitingProfile = null
        roundCandidateFilter = null
        roundCandidateScope = null
        sameRouteRetries = 0
        localStartRetries = 0
        offlineRecheckRound = 0
        lastNetworkRetryAtMs = -1L
        pendingRetryAtElapsedMs = Long.MAX_VALUE
        networkChangedDuringWait = false
        pickFailedAtElapsedMs = -1L
        roundByEscapeHatch = false
        lastRoundCheckOnly = false
        lastScreenPullAtMs = -1L
        waitNotice = null
        pausedForEngine = false
        // Only messages posted with engineWaitToken are removed. Other pending work on mainHandler
        // stays queued.
        mainHandler.removeCallbacksAndMessages(engineWaitToken)
        connectionLostNotified = false
        waitNoticeNotified = false
    }

    private fun persistPlan() {
        val snapshot = planSnapshot()
        // A failed save is dropped, so persisting the plan never stops a dial.
        runCatching { planStore.save(snapshot) }
    }

    private fun planSnapshot(): VpnPlanSnapshot {
        val candidates = planProfiles
        val locationLabel = selectedLocationLabel
        // A live profile takes precedence over one parked while waiting to retry.
        val profileId = (activeProfile ?: waitingProfile)?.id
        // The intrinsic-route key, not the display id.
        val candidateKey = (activeProfile ?: waitingProfile)?.let { FinalMaskPolicy.runtimeCandidateKey(it) }
        return VpnPlanSnapshot(
            candidates,
            locationLabel,
            profileId,
            candidateKey,
            userWantsConnection,
            generation,
            reconnectRound,
        )
    }

    /**
     * Reloads the policy settings on a worker thread. Each setting is read best-effort and
     * keeps its current value if the read fails; [onComplete], if given, is then posted to
     * [mainHandler].
     */
    private fun refreshKillSwitchPreference(onComplete: (() -> Unit)? = null) {
        deps.startThread("veldario-vpn-prefs") {
            try {
                // runBlocking is used on this dedicated thread, never on mainHandler. A null or
                // failed read leaves the field unchanged.
                killSwitchEnabled = runCatching { runBlocking { loadKillSwitchPreference(appContext) } }
                    .getOrNull() ?: killSwitchEnabled
                quicMode = runCatching { runBlocking { loadQuicModePreference(appContext) } }
                    .getOrNull() ?: quicMode
                adaptiveQuicEnabled = runCatching { runBlocking { loadAdaptiveQuicPreference(appContext) } }
                    .getOrNull() ?: adaptiveQuicEnabled
                automaticSwitchEnabled = runCatching { runBlocking { loadAutomaticSwitchPreference(appContext) } }
                    .getOrNull() ?: automaticSwitchEnabled
            } finally {
                // The callback always runs, even if a read throws.
                if (onComplete != null) {
                    mainHandler.post { onComplete() }
                }
            }
        }
    }

    /**
     * The user's persisted QUIC policy plus the adaptive session force-block. "off" always
     * blocks QUIC; "on" never blocks it; otherwise the session force-block decides.
     */
    private fun shouldBlockQuic(): Boolean = when (quicMode) {
        "off" -> true
        "on" -> false
        else -> forceBlockQuicThisSession
    }

    /**
     * A tunnel carrying QUIC has stalled — re-dial blocking the QUIC path for the rest of
     * this session so sites fall back to TCP. A no-op if already forced, or if QUIC mode
     * is "on".
     */
    private fun forceBlockQuicForSession() {
        // In "off" mode the flag is still set, but it changes nothing because shouldBlockQuic
        // already returns true.
        if (forceBlockQuicThisSession || quicMode == "on") return
        forceBlockQuicThisSession = true
        // With no active profile, only the session flag is set. The next dial still picks it up
        // through shouldBlockQuic.
        val current = activeProfile ?: return
        val requestGeneration = generation
        mainHandler.post {
            // Fully gated: only re-dial if the user still wants the tunnel, the generation
            // is current, and the connecting profile is still the active one — so the
            // call can't resurrect a stopped service or replace another profile.
            if (!userWantsConnection || generation != requestGeneration) return@post
            if (activeProfile?.let { FinalMaskPolicy.runtimeCandidateKey(it) }
                != FinalMaskPolicy.runtimeCandidateKey(current)) {
                return@post
            }
            installKillSwitchBlackhole()
            launchProfile(current, fresh = false, reason = "quic_buffering")
        }
    }

    private fun launchProfile(profile: VpnProfile, fresh: Boolean, reason: String? = null, quiet: Boolean = false) {
        // The increment must come before anything is posted: the worker's result carries
        // requestGeneration, and publishConnectResult compares it with this field.
        generation += 1
        val requestGeneration = generation
        dropPendingRound()
        stopWatchdog()
        cancelWakeAlarms()
        awaitingRetry = false
        pausedForOffline = false
        pausedForEngine = false
        mainHandler.removeCallbacksAndMessages(engineWaitToken)
        waitNotice = null
        networkChangedDuringWait = false
        pendingRetryAtElapsedMs = Long.MAX_VALUE
        // Dials on the selected subscription record their time.
        if (profile.subscriptionId == selectedSubscriptionId) pickLastDialAtElapsedMs = clock.elapsedRealtime()
        cancelPendingNetworkLossPause()
        // This must run before activeProfile is replaced, so the throughput is credited to the
        // previous profile.
        recordSessionThroughput(activeProfile)
        activeProfile = profile
        // Tried routes are tracked by the intrinsic-route key, not the display id.
        val candidateKey = FinalMaskPolicy.runtimeCandidateKey(profile)
        triedIds.add(candidateKey)
        dialAwaitingValidation = true
        dialEngineStarted = false
        dialValidated = false
        // The route-check verdict is taken before the engine starts, so a later check cannot
        // change what this dial was launched under.
        dialCheckFailedAtStart = routeCheckVerdict(profile) == RouteCheckBoard.Verdict.FAILED
        connectStartedAtMillis = clock.currentTimeMillis()
        if (recordsAttemptTelemetry()) {
            ConfigHealthReporter.record(ConfigIdentity.from(profile), "connect_attempt", connectStartedAtMillis)
        }
        persistPlan()
        // "Route N of M": the profile's 1-based position in the eligible round, anchored on
        // the runtime key. Last-resort routes are left out of the round unless this dial is
        // one. Both stay null when the profile isn't in the round.
        val eligibleLadder = eligibleRecoveryProfiles(hardFailure = true).ifEmpty { planProfiles }
        val ladder = if (isLastResortRoute(profile)) eligibleLadder else eligibleLadder.filterNot(::isLastResortRoute)
        val attemptIndex = ladder.indexOfFirst { FinalMaskPolicy.runtimeCandidateKey(it) == candidateKey }
        // Example: a ladder of 4 with this key at index 2 gives "Route 3 of 4". A key not found
        // gives -1, and both values stay null.
        val routeAttempt = if (attemptIndex >= 0) attemptIndex + 1 else null
        val routeTotal = if (routeAttempt != null) ladder.size else null
        // Last-resort routes always show the masking reason, whatever reason the caller gave.
        val shownReason = if (profile.finalMaskLastResort) "route_masking" else reason
        val connectMaskNote = "route_masking".takeIf { profile.finalMaskLastResort }
        when {
            // fresh wins over quiet. A quiet, non-fresh dial shows only the exit re-verification
            // state.
            fresh -> VeldarioVpnStatusStore.connecting(profile, routeAttempt, routeTotal, maskNote = connectMaskNote)
            !quiet -> VeldarioVpnStatusStore.reconnecting(
                profile,
                shownReason,
                killSwitchHeld,
                routeAttempt = routeAttempt,
                routeTotal = routeTotal,
            )
            else -> VeldarioVpnStatusStore.exitNeedsReverifying()
        }
        // QUIC blocking and device tier are resolved at dial time on a copy. activeProfile keeps
        // the profile as passed in.
        val start = profile.copy(blockQuic = shouldBlockQuic(), deviceTier = resolveDeviceTier())
        val options = VpnStartOptions(killSwitchEnabled = killSwitchEnabled, allowLan = allowLan())
        // The engine start blocks off the main handler. Its outcome is posted back, so recovery
        // state is only touched on mainHandler.
        engineWorker.execute {
            // Close stale cores that may still hold the TUN device before dialing,
            // off the UI thread.
            runCatching { port.closeOrphanTunCores() }
            val result = engine.start(start, options)
            // Checked on the worker, right after the failed start, so the reachability seen is the
            // one that belongs to this dial.
            val engineDown = result is VpnStartResult.Failed && !port.isReachable()
            mainHandler.post { publishConnectResult(requestGeneration, profile, result, engineDown) }
        }
    }

    private fun publishConnectResult(
        requestGeneration: Int,
        profile: VpnProfile,
        result: VpnStartResult,
        engineDown: Boolean,
    ) {
        // Results are tagged with the generation taken when the dial began. Any later
        // launchProfile bumps the counter, so a slow result from a superseded dial is handed to
        // the arbiter with an older number than the current one.
        if (!VpnConnectArbiter.shouldPublish(requestGeneration, generation)) return
        val recordedAt = clock.currentTimeMillis()
        val configIdentity = ConfigIdentity.from(profile)
        if (result is VpnStartResult.Failed) {
            // A failed start ends the validation wait before the dial is retried or advanced.
            dialAwaitingValidation = false
            Log.w("VeldarioVpn", VeldarioRedactor.redact(result.reason))
            // A failed start with an unreachable port is treated as a lost engine. It returns
            // before any config-health or diagnostic record, so the route is not blamed.
            if (engineDown) {
                onEngineLost()
                return
            }
            // Local (tun/plumbing) faults say nothing about the route, so they are kept
            // out of config health.
            val localOnly = VpnStartFailures.isLocal(result.reason)
            if (recordsAttemptTelemetry() && !localOnly) {
                ConfigHealthReporter.record(configIdentity, "connect_failure", recordedAt, result.reason)
                ConfigHealthReporter.flush()
            }
            DiagnosticReporter.emit("proxy_start_error", "error", "proxy_start_failed", result.reason)
            DiagnosticReporter.flush()
            // A local fault is retried while localStartRetries is below the delay table's size,
            // two entries here. After that it falls through to advanceOrRetry like a route
            // failure.
            if (localOnly && localStartRetries < LOCAL_START_RETRY_DELAYS_MS.size) {
                retryAfterLocalFailure(profile, result.reason)
                return
            }
            advanceOrRetry(profile, result.reason)
        } else {
            dialEngineStarted = true
            // Stop here if the dial is being abandoned.
            if (maybeLeaveFailingDial()) return
            // Smart-routing dials get a longer timeout until routes are warmed.
            val probeTimeoutMillis = XdriveTransport.probeTimeoutMs(
                transport = profile.route.transport,
                baseline = if (profile.iranSmartRouting && !routesWarmed) 20000L else 7000L,
            )
            // Probe off the UI thread, then post the result back with the request
            // generation so a superseded attempt can be told apart.
            probeExecutor.execute {
                // The two endpoints are given in order to firstPassingDelay, so the validation is
                // not tied to a single provider.
                val probedDelay = firstPassingDelay(
                    listOf("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204"),
                    probeTimeoutMillis,
                )
                mainHandler.post { publishValidationResult(requestGeneration, profile, probedDelay) }
            }
        }
    }

    companion object {
        /**
         * Delays for local start retries. The array's length caps how many are tried.
         */
        private val LOCAL_START_RETRY_DELAYS_MS: LongArray = longArrayOf(200, 700)
    }
}
