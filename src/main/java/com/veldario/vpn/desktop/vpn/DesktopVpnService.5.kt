package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.ConnectFailureLog
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.RouteCheckBoard
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnReconnectPolicy
import com.veldario.vpn.core.vpn.VpnRecoveryCandidate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Engine stop calls go through engineWorker and reachability probes through probeExecutor. The
 * round, retry and generation fields are read again inside callbacks posted to mainHandler.
 */
class DesktopVpnService : DesktopVpnSupervisorHost.Lifecycle {

    private val clock = ServiceClock.system()
    /**
     * A single worker runs engine work one task at a time, in the order queued. It is a daemon
     * thread, so it never keeps the JVM alive by itself.
     */
    private val engineWorker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "VeldarioTrayVpnEngine").apply { isDaemon = true }
    }
    // Runs probe work off the main thread, separate from the engine worker.
    private val probeExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "VeldarioTrayVpnProbe").apply { isDaemon = true }
    }
    private val engine = VpnEngine()
    internal val mainHandler: ServiceHandler = SwingHandler()

    /** Bumped on every intentional engine stop; a restart only proceeds if it still matches. */
    @Volatile private var generation = 0

    /** The routes of the current plan; recovery walks them. */
    @Volatile private var planProfiles: List<VpnProfile> = emptyList()
    /** Candidate keys already tried in this run. */
    private val triedIds = mutableSetOf<String>()

    /** True from connect until the user explicitly disconnects. */
    @Volatile internal var userWantsConnection = false

    /** The user's server selection, used to scope recovery. */
    private var selectedSubscriptionId: String = ""
    private var selectedServiceGroupId: String = ""
    internal var activeProfile: VpnProfile? = null
    private var waitingProfile: VpnProfile? = null

    /** Restricts the current round to these candidate keys; null means the whole plan. */
    private var roundCandidateFilter: Set<String>? = null

    /**
     * Candidate keys of the wider round; after a hard failure, those still untried
     * get one more round.
     */
    private var roundCandidateScope: Set<String>? = null

    /** Elapsed time at which the last validated session died. */
    private var routeCheckFence = 0L

    /** True while a dial waits for its tunnel to be validated. */
    private var dialAwaitingValidation = false
    /** True after this connection once the tunnel passed validation. */
    private var dialValidated = false

    /** Same-route retries spent so far. */
    private var sameRouteRetries = 0
    /** Elapsed time of the last hard failure of the picked subscription; negative if none. */
    private var pickFailedAtElapsedMs = -1L
    private var roundByEscapeHatch = false

    @Volatile internal var automaticSwitchEnabled = true
    private var killSwitchHeld = false

    /** Whether the physical network last reported local LAN/internet reachability. */
    private var hasNetwork = false
    /** True while the app is offline: dials are skipped until the network returns. */
    private var pausedForOffline = false

    private val failureLog = ConnectFailureLog { isSuccess, message ->
        if (isSuccess) AppLog.info("conn", message) else AppLog.warn("conn", message)
    }

    /**
     * The next untried route in the plan, restricted to the round filter if one is set.
     */
    private fun nextUntriedRecoveryCandidate(hardFailure: Boolean = false): VpnProfile? {
        val scopedProfiles = roundCandidateFilter.let { filter ->
            if (filter == null) {
                planProfiles
            } else {
                planProfiles.filter { FinalMaskPolicy.runtimeCandidateKey(it) in filter }
            }
        }
        val candidates = scopedProfiles.map { profile ->
            VpnRecoveryCandidate(
                candidateId = FinalMaskPolicy.runtimeCandidateKey(profile),
                subscriptionId = profile.subscriptionId,
                serviceGroupId = profile.serviceGroupId,
                isLocalOrgFallback = isLastResortRoute(profile),
            )
        }
        // With no explicit selection, the active profile's subscription and group scope the pick.
        // If both are blank, the empty string is passed through.
        val selectedId = selectedSubscriptionId.ifBlank { activeProfile?.subscriptionId.orEmpty() }
        val groupId = selectedServiceGroupId.ifBlank { activeProfile?.serviceGroupId.orEmpty() }
        val next = VpnReconnectPolicy.nextCandidate(
            selectedId = selectedId,
            candidates = candidates,
            triedIds = triedIds,
            automaticSwitchEnabled = automaticSwitchEnabled,
            lastSuccessfulGroupId = groupId,
            hardFailure = hardFailure,
        ) ?: return null
        // The policy returns a candidate, not a profile, so the key is mapped back. If several
        // scoped profiles share a key, the first one wins.
        return scopedProfiles.firstOrNull { FinalMaskPolicy.runtimeCandidateKey(it) == next.candidateId }
    }

    private fun eligibleRecoveryProfiles(hardFailure: Boolean = false): List<VpnProfile> =
        planProfiles.filter { profile -> isEligibleRoute(profile, hardFailure) }

    private fun isEligibleRoute(profile: VpnProfile, hardFailure: Boolean): Boolean =
        VpnReconnectPolicy.isEligible(
            candidate = VpnRecoveryCandidate(
                candidateId = FinalMaskPolicy.runtimeCandidateKey(profile),
                subscriptionId = profile.subscriptionId,
                serviceGroupId = profile.serviceGroupId,
                isLocalOrgFallback = isLastResortRoute(profile),
            ),
            selectedId = selectedSubscriptionId,
            selectedGroupId = selectedServiceGroupId,
            automaticSwitchEnabled = automaticSwitchEnabled,
            allowLastResort = hardFailure,
        )

    internal fun cancelPendingAutomaticServerSwitch() {
        val current = activeProfile ?: return
        // A route that stays eligible even under hard-failure rules needs no switch. A session
        // that is already Connected is left alone too.
        if (isEligibleRoute(current, hardFailure = true)) return
        if (VeldarioVpnStatusStore.snapshot().phase == VpnConnectionPhase.Connected) return
        // Bumping generation drops any posted same-route retry or probe verdict. That reset and
        // the triedIds clear still stand when no fallback exists below.
        generation++
        triedIds.clear()
        val fallback = eligibleRecoveryProfiles(hardFailure = true).firstOrNull() ?: return
        // The blackhole goes up before the stop is queued, so traffic stays sealed until the
        // fallback dial.
        installKillSwitchBlackhole()
        engineWorker.execute { engine.stop() }
        launchProfile(fallback, allowFallback = false, reason = "automatic_switch_disabled")
    }

    /**
     * Advance the round on a failure verdict. A hard failure of the picked subscription
     * may first be answered with a delayed retry on the same route; otherwise the ladder
     * moves on to the next route.
     */
    private fun advanceOrRetry(
        deadProfile: VpnProfile,
        reason: String,
        hardFailure: Boolean = true,
        allowRetry: Boolean = true,
    ) {
        if (hardFailure) failureLog.add(deadProfile.subscriptionId, reason)
        stopWatchdog()
        dialAwaitingValidation = false
        // Captured before the reset below. Later steps need to know whether a validated session
        // was lost.
        val wasEstablished = dialValidated
        if (wasEstablished) {
            // A validated session died: fence older route-check evidence.
            routeCheckFence = clock.elapsedRealtime()
            dialValidated = false
        }
        // Re-arm the kill-switch so the window before the next dial stays sealed.
        installKillSwitchBlackhole()
        engineWorker.execute { engine.stop() }
        // Report the lost session before any recovery branch below runs.
        if (wasEstablished && hardFailure) notifyConnectionLost(deadProfile)
        if (isPhysicallyOffline()) {
            // Network actually dropped — nothing to dial against. Pause until it returns.
            activeProfile = null
            pauseForOffline(deadProfile, "network_lost")
            return
        }
        val now = clock.elapsedRealtime()
        // The route check starts only when this route's verdict is UNKNOWN. It is fresh only when
        // a validated session just died.
        if (hardFailure && routeCheckVerdict(deadProfile, now) == RouteCheckBoard.Verdict.UNKNOWN) {
            // Nobody is proving routes if nobody starts it: the ladder launches the check itself.
            checkPlanRoutes(fresh = wasEstablished)
        }

        // A hard failure of the picked subscription may first get a calm retry on the same route.
        val server = deadProfile.subscriptionId == selectedSubscriptionId
        if (hardFailure && server && allowRetry) {
            // Stamped on every hard failure of the pick, even when no retry follows.
            // continueLadder uses it for its two-minute window.
            pickFailedAtElapsedMs = now
            if (!sameRouteRetryAnswered(deadProfile, now) &&
                VpnReconnectPolicy.shouldRetrySameRoute(sameRouteRetries, msSinceNetworkChange(now))
            ) {
                sameRouteRetries++
                activeProfile = null
                // Show a reconnecting state for the same-route retry too.
                VeldarioVpnStatusStore.reconnecting(deadProfile, reason, killSwitchHeld)
                // Any later stop, retry or switch bumps generation, which turns this delayed
                // callback into a no-op.
                val retryGeneration = ++generation
                mainHandler.postDelayed({
                    // Intent, pause and offline state are checked again when the callback fires, 3
                    // s after it was posted.
                    if (generation == retryGeneration && userWantsConnection && !pausedForOffline) {
                        // The same offline gate continueLadder enforces: a retry posted
                        // before the blackout must re-dial NOTHING when it fires after
                        // the physical network dropped.
                        if (isPhysicallyOffline()) {
                            pauseForOffline(deadProfile, "network_lost")
                            return@postDelayed
                        }
                        if (sameRouteRetryAnswered(deadProfile, clock.elapsedRealtime())) {
                            // The evidence changed during the wait: the ladder moves on.
                            continueLadder(deadProfile, reason, hardFailure = true)
                            return@postDelayed
                        }
                        // Un-mark the dead route so it can be dialed again.
                        triedIds.remove(FinalMaskPolicy.runtimeCandidateKey(deadProfile))
                        launchProfile(deadProfile, allowFallback = false, reason = reason)
                    }
                }, 3_000L)
                return
            }
        }
        continueLadder(deadProfile, reason, hardFailure)
    }

    /**
     * Whether a same-route retry is skipped, judged from the route's check verdict,
     * whether an untried route has already passed, and whether the network changed
     * within the last 15 seconds.
     */
    private fun sameRouteRetryAnswered(deadProfile: VpnProfile, now: Long): Boolean =
        VpnReconnectPolicy.skipSameRouteRetry(
            routeCheckVerdict(deadProfile, now),
            passedUntriedRoute(now) != null,
            msSinceNetworkChange(now) < 15_000L,
        )

    /** Move to the next untried route — dial in-round, or via backoff when the round is done. */
    private fun continueLadder(deadProfile: VpnProfile, reason: String, hardFailure: Boolean) {
        val now0 = clock.elapsedRealtime()
        // A non-pick route failed and the pick has not failed within the last two minutes:
        // the pick's routes go back into the budget.
        if (hardFailure && deadProfile.subscriptionId != selectedSubscriptionId &&
            (pickFailedAtElapsedMs < 0L || now0 - pickFailedAtElapsedMs > 120_000L)
        ) {
            // Example: the pick failed at 10_000 ms elapsed and a non-pick route fails at 140_000.
            // 130_000 is over 120_000, so the pick's keys leave triedIds. At 100_000 the gap is
            // 90_000 and they stay tried.
            val pickIds = planProfiles
                .filter { it.subscriptionId == selectedSubscriptionId }
                .map(FinalMaskPolicy::runtimeCandidateKey)
                .toSet()
            triedIds.removeAll(pickIds)
        }
        val next = nextUntriedRecoveryCandidate(hardFailure)
        if (next != null) {
            // The found candidate is not dialed here. A new retry round is started instead, and it
            // chooses its own route.
            if (hardFailure && roundCandidateFilter == null) {
                // A hard failure outside a filtered round starts a fresh retry round.
                activeProfile = null
                waitingProfile = deadProfile
                startRetryRound(reason, ladder = true)
            } else {
                launchProfile(next, allowFallback = false, reason = reason)
            }
            return
        }
        // Round exhausted: scoped candidates that are still untried get one more round.
        val internalReplay = roundCandidateScope?.let { scopeForReplay ->
            eligibleRecoveryProfiles(true)
                .map { profile -> FinalMaskPolicy.runtimeCandidateKey(profile) }
                .filter { it in scopeForReplay && it !in triedIds }
                .toSet()
        }
        if (hardFailure && !internalReplay.isNullOrEmpty()) {
            // The old filter and scope are cleared first. The replay round is limited by
            // restrictTo alone.
            roundCandidateFilter = null
            roundCandidateScope = null
            activeProfile = null
            waitingProfile = deadProfile
            startRetryRound(reason, ladder = true, restrictTo = internalReplay, afterDials = true)
            return
        }
        // The ladder is over for now: report reconnecting, then stop, pause or back off.
        activeProfile = null
        waitingProfile = deadProfile
        VeldarioVpnStatusStore.reconnecting(deadProfile, reason, killSwitchHeld)

        // Nothing is eligible even with last resort allowed, so recovery ends instead of backing
        // off.
        if (eligibleRecoveryProfiles(true).isEmpty()) {
            // No route is left to dial.
            stopAfterTerminalFailure(deadProfile, reason)
            return
        }
        if (!hasNetwork) {
            pauseForOffline(deadProfile, reason)
            return
        }
        // A verdict arriving after any generation bump is discarded.
        val gateGeneration = generation
        // Probe the local link off this thread; the verdict applies only while this
        // generation is still current and nothing has been dialed meanwhile.
        val posted = runCatching {
            probeExecutor.execute {
                // A probe that throws counts as unreachable, so it leads to an offline pause
                // rather than a dial.
                val localReachable = runCatching { localLinkReachable() }.getOrDefault(false)
                mainHandler.post {
                    // activeProfile is null only while nothing was dialed after this ladder ended.
                    if (generation == gateGeneration && userWantsConnection && activeProfile == null) {
                        if (localReachable) scheduleBackoffRetry(deadProfile, reason, roundByEscapeHatch)
                        else pauseForOffline(deadProfile, reason)
                    }
                }
            }
        }.isSuccess
        // If the probe cannot be queued, the backoff is scheduled at once without the reachability
        // check.
        if (!posted) scheduleBackoffRetry(deadProfile, reason, roundByEscapeHatch)
    }
}
