package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.LocalLinkReachability
import com.veldario.vpn.core.vpn.RouteCheckBoard
import com.veldario.vpn.core.vpn.VpnReconnectPolicy
import java.util.concurrent.ExecutorService

class DesktopVpnService(
    private val port: DesktopEnginePort,
    private val clock: ServiceClock,
    private val probeExecutor: ExecutorService,
    internal val mainHandler: ServiceHandler,
) : DesktopVpnSupervisorHost.Lifecycle {

    internal var activeProfile: VpnProfile? = null

    @Volatile
    private var generation = 0

    @Volatile
    private var planProfiles: List<VpnProfile> = emptyList()

    private val triedIds = mutableSetOf<String>()

    private var reconnectRound = 0

    @Volatile
    internal var userWantsConnection = false

    private var selectedSubscriptionId = ""

    private var waitingProfile: VpnProfile? = null

    private val routeChecks = RouteCheckBoard()

    private var routeCheckFence = 0L

    private var pendingRound: PendingRound? = null

    private val roundCheckToken = Any()

    private var roundByEscapeHatch = false

    private var killSwitchHeld = false

    private var lastWorkingProfile: VpnProfile? = null

    // Starts a reconnect round over the eligible recovery profiles.
    private fun startRetryRound(
        reason: String,
        ladder: Boolean = false,
        restrictTo: Set<String>? = null,
        afterDials: Boolean = false,
    ) {
        // Any earlier round is dropped first, so its scheduled check cannot finish after this
        // round starts.
        dropPendingRound()
        val plan = eligibleRecoveryProfiles(hardFailure = true)
        // The origin is, in order, the profile being waited on, the active profile, then the first
        // planned profile.
        val origin = waitingProfile ?: activeProfile ?: planProfiles.firstOrNull()
        // With no origin there is nothing to report and the call returns silently; with an origin
        // but an empty plan, the connection stops as a terminal failure.
        if (origin == null || plan.isEmpty()) {
            if (origin != null) stopAfterTerminalFailure(origin, reason)
            return
        }
        if (isPhysicallyOffline()) {
            pauseForOffline(origin, "network_lost")
            return
        }
        // Ladder rounds skip every candidate key already in triedIds; plain rounds order profiles
        // by subscription for the current reconnect round.
        val candidates = if (ladder) {
            plan.filter { FinalMaskPolicy.runtimeCandidateKey(it) !in triedIds }
        } else {
            val backup = lastWorkingProfile?.subscriptionId
            val ordered = VpnReconnectPolicy.retryCandidates(
                reconnectRound,
                selectedSubscriptionId,
                backup,
                plan.map { it.subscriptionId }.distinct(),
            ).flatMap { subscriptionId -> plan.filter { it.subscriptionId == subscriptionId } }
            ordered
        }.let { candidates ->
            if (restrictTo == null) candidates
            else candidates.filter { FinalMaskPolicy.runtimeCandidateKey(it) in restrictTo }
        }.sortedBy { profile ->
            // Regular routes sort ahead of last-resort routes.
            isLastResortRoute(profile)
        }
        // If filtering leaves nothing, the round backs off instead of stopping terminally.
        if (candidates.isEmpty()) {
            scheduleBackoffRetry(origin, reason)
            return
        }
        // servers_unreachable dials as a plain retry; the status keeps the original reason.
        val dialReason = if (reason == "servers_unreachable") "retry" else reason
        // Strict private DNS is read once and stored on the round.
        val strictDns = strictPrivateDns()
        // Bumping the generation makes tryCompleteRound drop any round pinned to an older value.
        generation++
        // Pin the generation; the round is dropped once it changes.
        val roundOwner = generation
        // Alarm work is held for the whole round.
        val owner = beginAlarmWork()
        // Watchdog alarm for the whole round.
        scheduleWakeAlarm(
            "com.veldario.vpn.WAKE_RECONNECT", 120_000L,
            roundOwner, reason,
        )
        VeldarioVpnStatusStore.reconnecting(origin, reason, killSwitchHeld)

        val fence = clock.elapsedRealtime()
        // Plain rounds move the route-check fence to now; checks older than 30 s or the hard fence don't count.
        if (!ladder) routeCheckFence = fence
        // With the fence at 100_000 and a hard fence of 50_000, checks count from 70_000 onward.
        val freshness = maxOf(routeCheckHardFence(), fence - 30_000L)
        checkRoutes(candidates.filterNot(::isLastResortRoute), freshness)
        val patienceMs = if (ladder) 2_000L
                         else 8_000L
        val lastResort = candidates
            .filter(::isLastResortRoute)
            .mapTo(mutableSetOf(), FinalMaskPolicy::runtimeCandidateKey)
        val round = PendingRound(roundOwner, owner, candidates, origin, reason, dialReason, afterDials, roundByEscapeHatch,
            ladder, strictDns, freshness, patienceMs, lastResort)
        pendingRound = round
        tryCompleteRound(round)
    }

    // Re-evaluates the round against the board; completes it once the board decides,
    // otherwise schedules another evaluation.
    private fun tryCompleteRound(round: PendingRound) {
        if (pendingRound !== round) return
        // The round ends quietly once it is outdated, the user no longer wants a connection, or a
        // profile is already active.
        if (generation != round.generation || !userWantsConnection || activeProfile != null) {
            dropPendingRound()
            return
        }
        val now = clock.elapsedRealtime()
        val keys = round.candidates.map(FinalMaskPolicy::runtimeCandidateKey)
        val fence = roundFence(round)
        // Check the regular routes again against the round's fence.
        checkRoutes(round.candidates.filterNot(::isLastResortRoute), fence)
        // Last-resort routes are checked only once no regular candidate is passed, pending or unknown.
        if (round.lastResort.isNotEmpty()) {
            val regularOpen = keys.any { key ->
                key !in round.lastResort && routeChecks.verdict(key, now, fence).let {
                    it == RouteCheckBoard.Verdict.PASSED ||
                        it == RouteCheckBoard.Verdict.PENDING ||
                        it == RouteCheckBoard.Verdict.UNKNOWN
                }
            }
            if (!regularOpen) {
                checkRoutes(round.candidates.filter(::isLastResortRoute), fence)
            }
        }
        // A null result means the board cannot decide yet within the round's patience.
        val decided = routeChecks.decide(keys, now, fence, round.patienceMs, round.lastResort)
        if (decided == null) {
            // Undecided: re-evaluate at the board's next change, or after 8 s when none is known.
            val nextAt = routeChecks
                .nextChangeAt(keys, now, fence, round.patienceMs)
                ?: (now + 8_000L)
            // Only one scheduled evaluation is kept, because all of them share roundCheckToken.
            mainHandler.removeCallbacksAndMessages(roundCheckToken)
            mainHandler.postAtTime(
                { tryCompleteRound(round) },
                roundCheckToken,
                clock.elapsedRealtime() + (nextAt - now).coerceAtLeast(100L),
            )
            return
        }
        // The round is cleared before finishing, so any stale callback for it returns at the
        // identity check.
        pendingRound = null
        mainHandler.removeCallbacksAndMessages(roundCheckToken)
        val admittedProfiles = round.candidates.filter { FinalMaskPolicy.runtimeCandidateKey(it) in decided.admitted }
        if (decided.passed.isNotEmpty()) {
            finishRound(round, admittedProfiles, true)
            return
        }
        // No route passed: probe the local link off the main thread, then finish the round.
        val submitted = runCatching {
            probeExecutor.execute {
                // A probe that throws counts as offline.
                val onlineResult = runCatching {
                    val policy = round.strictDns
                    LocalLinkReachability.checkWith(port::probe, policy) == LocalLinkReachability.State.Online
                }.getOrDefault(false)

                // finishRound always runs on the main handler, even though the probe runs on the
                // executor.
                mainHandler.post {
                    finishRound(round, admittedProfiles, onlineResult)
                }
            }
        }.isSuccess
        // If the executor rejects the task, the alarm work held for the round is released here.
        if (!submitted) {
            endAlarmWork(round.work)
        }
    }
}
