package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.ConnectFailureLog
import com.veldario.vpn.core.vpn.DeviceTier
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.RouteCheckBoard
import com.veldario.vpn.core.vpn.RouteCheckOutcome
import com.veldario.vpn.core.vpn.XdriveTransport
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log

class DesktopVpnService(private val applicationContext: Context, capabilities: DesktopVpnCapabilities)
    : DesktopVpnSupervisorHost.Lifecycle {
    private val deps = DesktopVpnDeps()
    private val port = capabilities.port
    private var activeProfile: VpnProfile? = null
    private val clock = capabilities.clock
    private val mainHandler = clock.mainHandler
    /** Compared against a round's generation so that stale rounds are dropped. */
    @Volatile
    private var generation = 0
    // Sequential-retry state.
    private val triedIds: MutableSet<String> = HashSet()
    private var reconnectRound = 0
    @Volatile
    private var userWantsConnection = false
    private var selectedSubscriptionId: String = ""

    /** Route-check verdicts, keyed by runtime candidate key. */
    private val routeChecks = RouteCheckBoard()
    /** Profiles of requested checks, by key, until their check is launched. */
    private val routeCheckProfiles = HashMap<String, VpnProfile>()
    private var routeCheckEpoch = 0

    /** Moved to the current time by a fresh plan check. */
    private var routeCheckFence = 0L
    /** The round waiting on route checks, or null when there is none. */
    private var pendingRound: PendingRound? = null

    /** Token for the pending round's handler callbacks. */
    private val roundCheckToken = Any()

    /** Token for the delayed pump while the network settles after a change. */
    private val routeCheckSettleToken = Any()
    /** When the current settling wait began; -1 when not settling. */
    private var routeCheckSettleSince = -1L
    private var lastNetworkChangeAtElapsedMs = -1L
    private var pickLastDialAtElapsedMs = -1L
    private var roundByEscapeHatch = false
    private val failureLog = ConnectFailureLog()
    private var destroyed = false

    /**
     * A retry round waiting on route checks of its candidates. [notBefore] is the
     * earliest fence its verdicts are judged against.
     */
    private class PendingRound(val notBefore: Long, val waiting: VpnProfile, val reason: String,
                               val dialReason: String, val candidates: List<VpnProfile>, val deadline: Long,
                               val escapeHatchBefore: Boolean, val ladder: Boolean, val afterDials: Boolean,
                               val generation: Int, val work: Long)

    companion object {
        private const val TAG = "VeldarioVpn"
    }

    /**
     * Launches the first admitted profile of a finished round, or schedules a
     * backoff retry when none was admitted.
     */
    private fun finishRound(round: PendingRound, admittedByCheck: List<VpnProfile>, online: Boolean) {
        // The round's alarm work is released before any early return, so a stale or abandoned
        // round never keeps it held.
        endAlarmWork(round.work)
        // A round is dropped if a newer generation started, the user no longer wants a connection,
        // or a profile is already active.
        if (generation != round.generation || !userWantsConnection || activeProfile != null) return
        // Offline: pause instead of dialing.
        if (!online || isPhysicallyOffline()) {
            pauseForOffline(round.waiting, reason = "network_lost"); return
        }
        var admitted = admittedByCheck
        roundByEscapeHatch = false
        // When no admitted profile belongs to the selected subscription, its candidates are
        // tried anyway, at most once per 10 minutes, with last-resort routes last.
        val pickRejected = admitted.none { it.subscriptionId == selectedSubscriptionId }
        val pickCandidates = round.candidates.filter { it.subscriptionId == selectedSubscriptionId }
        val now = clock.elapsedRealtime()
        // The selected subscription's candidates are forced in only outside ladder rounds, and
        // only if they were never dialed this way or the last such dial was at least 600_000 ms
        // (10 minutes) ago.
        if (!round.ladder && pickRejected && pickCandidates.isNotEmpty() &&
            (pickLastDialAtElapsedMs < 0L || now - pickLastDialAtElapsedMs >= 600_000L)
        ) {
            // The flag is set only when the check admitted nothing, so the round rests entirely on
            // the forced candidates.
            roundByEscapeHatch = admitted.isEmpty()
            // The forced candidates go first and duplicates are removed. The stable sort then
            // moves last-resort routes to the end (false sorts before true) and keeps the order
            // otherwise.
            admitted = (pickCandidates + admitted).distinct().sortedWith { a, b ->
                compareValues(isLastResortRoute(a), isLastResortRoute(b))
            }
        }
        if (admitted.isNotEmpty()) {
            val fence = roundFence(round)
            roundCandidateFilter = admitted.map { FinalMaskPolicy.runtimeCandidateKey(it) }.toSet()
            // The scope keeps every candidate not already judged failed.
            roundCandidateScope = round.candidates
                .map { FinalMaskPolicy.runtimeCandidateKey(it) }
                .filter { routeChecks.verdict(it, now, fence) != RouteCheckBoard.Verdict.FAILED }
                .toSet()
            if (!round.ladder) {
                // A non-ladder round starts with a fresh tried set.
                triedIds.clear()
            }
            val first = admitted.first()
            launchProfile(first, fresh = false, reason = round.dialReason)
        } else if (round.afterDials) scheduleBackoffRetry(round.waiting, round.reason, round.escapeHatchBefore)
        else {
            Log.w(TAG, "retry round $reconnectRound: no route answered the check")
            // One entry is logged per candidate, so a subscription with three candidates gets
            // three entries.
            round.candidates.forEach { failureLog.add(it.subscriptionId, "servers_unreachable") }
            scheduleBackoffRetry(round.waiting, reason = "servers_unreachable", checkOnly = true)
        }
    }

    /**
     * The later of the round's fence and the last network change wins. For example, notBefore
     * 1_000 and a change at 4_000 give 4_000; with no change (-1), notBefore stands.
     */
    private fun roundFence(round: PendingRound): Long =
        maxOf(round.notBefore, lastNetworkChangeAtElapsedMs)

    /** Drops the pending round and cancels its timers. */
    private fun dropPendingRound() {
        val round = pendingRound ?: return
        pendingRound = null
        mainHandler.removeCallbacksAndMessages(roundCheckToken)
        endAlarmWork(round.work)
    }

    /** Runtime candidate keys admitted by the last finished round. */
    private var roundCandidateFilter: Set<String>? = null
    /** Keys of the last finished round's candidates that were not judged failed. */
    private var roundCandidateScope: Set<String>? = null

    /**
     * Requests a route check for each profile, Xdrive routes marked as slow, and
     * starts as many queued checks as the budget allows.
     */
    private fun checkRoutes(profiles: List<VpnProfile>, notBefore: Long, maxAgeMs: Long = Long.MAX_VALUE) {
        if (destroyed) return
        val now = clock.elapsedRealtime()
        profiles.forEach { profile ->
            val key = FinalMaskPolicy.runtimeCandidateKey(profile)
            val slow = XdriveTransport.isXdrive(profile.route.transport)
            // A profile is stored only when the board queues its check, so the map holds only keys
            // waiting to launch; a later request for the same key replaces the profile.
            if (routeChecks.request(key, now, notBefore, maxAgeMs, slow)) {
                routeCheckProfiles[key] = profile
            }
        }
        pumpRouteChecks()
    }

    private fun pumpRouteChecks() {
        // When nothing is queued, the settle timer is reset so the next wait starts fresh.
        if (destroyed || !routeChecks.hasQueued()) {
            routeCheckSettleSince = -1L
            return
        }
        val now = clock.elapsedRealtime()
        val stabilizedAt = lastNetworkChangeAtElapsedMs + 5_000L
        if (routeCheckSettleSince < 0L) routeCheckSettleSince = now
        val settleBounded = now - routeCheckSettleSince >= 15_000L
        // Shortly after a network change, wait for it to settle (for at most 15 s) before checking.
        if (lastNetworkChangeAtElapsedMs >= 0L && now < stabilizedAt && !settleBounded) {
            val epoch = routeCheckEpoch
            // Only one settle pump is pending at a time.
            mainHandler.removeCallbacksAndMessages(routeCheckSettleToken)
            mainHandler.postAtTime({
                if (epoch == routeCheckEpoch) onRouteChecksChanged()
            }, routeCheckSettleToken, clock.elapsedRealtime() + (stabilizedAt - now) + 100)
            return
        }
        routeCheckSettleSince = -1L
        // Running checks stay within both the tier budget and the native call budget.
        val globalSlots = maxRunningRouteChecks() - routeChecks.running(now)
        // With a normal tier, 4 running checks and 15 native calls in flight, the slots are
        // min(6-4, 18-15) = 2.
        val slots = minOf(globalSlots, maxNativeRouteChecks() - port.routeCheckCallsInFlight())
        val launches = routeChecks.startQueued(now, slots, routeCheckHardFence())
        if (launches.isEmpty()) return
        val epoch = routeCheckEpoch
        launches.forEach { launch ->
            val profile = routeCheckProfiles.remove(launch.key)
            if (profile == null) {
                // A launch whose profile is gone is settled at once, so its slot is not held.
                routeChecks.record(launch.key, launch.token, RouteCheckOutcome.Unjudged, now)
                return@forEach
            }
            val started = runCatching {
                deps.startThread("veldario-route-check") {
                    // A thrown check counts as unjudged. Progress callbacks post a re-evaluation
                    // to the main handler, where the outcome is also recorded.
                    val outcome = runCatching { port.checkRoute(applicationContext, profile) {
                        mainHandler.post { onRouteChecksChanged() }
                    } }.getOrDefault(RouteCheckOutcome.Unjudged)
                    // The answer time is taken on the check thread, not when the posted message
                    // runs.
                    val answeredAt = clock.elapsedRealtime()
                    mainHandler.post {
                        onRouteCheckOutcome(epoch, launch.key, launch.token, outcome, answeredAt)
                    }
                }
            }.isSuccess
            // A check whose thread failed to start is settled as unjudged.
            if (!started) routeChecks.record(launch.key, launch.token,
                RouteCheckOutcome.Unjudged, now)
        }
        // Re-evaluate later even if no callback arrives.
        mainHandler.postDelayed({
            // This fallback carries no token, so the epoch check alone discards it once the epoch
            // moves.
            if (epoch == routeCheckEpoch) onRouteChecksChanged()
        }, 8_100L)
    }

    private fun maxRunningRouteChecks(): Int =
        if (resolveDeviceTier() == DeviceTier.LOW) 3 else 6

    /**
     * Low tier allows 3 running and 9 native calls; other tiers allow 6 and 18.
     */
    private fun maxNativeRouteChecks(): Int = 3 * maxRunningRouteChecks()

    /** Checks the recovery profiles that may be retried: the active route, and the others that
     *  are neither last-resort nor already tried. [fresh] moves the route-check fence. */
    private fun checkPlanRoutes(fresh: Boolean = true) {
        val now = clock.elapsedRealtime()
        if (fresh) routeCheckFence = now
        val activeKey = activeProfile?.let { FinalMaskPolicy.runtimeCandidateKey(it) }
        checkRoutes(eligibleRecoveryProfiles(hardFailure = true).filter {
            val key = FinalMaskPolicy.runtimeCandidateKey(it)
            // && binds tighter than ||, so the active route is always checked. Other routes are
            // checked only if they are neither last-resort nor already tried.
            key == activeKey || !isLastResortRoute(it) && key !in triedIds
        }, routeCheckHardFence(), 30_000L)
    }

    private fun onRouteCheckOutcome(
        epoch: Int, key: String, launchToken: Long, outcome: RouteCheckOutcome, answeredAt: Long,
    ) {
        if (epoch != routeCheckEpoch || destroyed) return
        val recorded = routeChecks.record(key, launchToken, outcome, answeredAt)
        // An outcome the board does not record triggers no re-evaluation.
        if (!recorded) return
        onRouteChecksChanged()
    }

    private fun onRouteChecksChanged() {
        if (destroyed) return
        // Queued checks start in freed slots before the pending round is judged.
        pumpRouteChecks()
        maybeCheckLastResortRoutes()
        maybeLeaveFailingDial()
        val round = pendingRound
        // A pending round is re-evaluated whenever verdicts change.
        if (round != null) tryCompleteRound(round)
    }

}
