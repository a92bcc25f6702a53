package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.telemetry.DiagnosticRouteDetail
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.core.vpn.BestLocationStore
import com.veldario.vpn.core.vpn.ConnectFailure
import com.veldario.vpn.core.vpn.ConnectFailureClassifier
import com.veldario.vpn.core.vpn.ConnectFailureKind
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.VpnHealthCadence
import com.veldario.vpn.core.vpn.VpnReconnectPolicy
import com.veldario.vpn.core.vpn.VpnUserFacingError
import com.veldario.vpn.platform.Log
import com.veldario.vpn.ui.connection.QuickAccessCopy
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

// This file holds one section of the DesktopVpnService class. It covers the
// reconnect scheduling, wake-alarm handling, the watchdog and the ping probe,
// together with the state those parts share. Members declared elsewhere in the
// class are used here but not defined in this file.
//
//   private val alarmWorkInFlight: Boolean
//   private fun beginAlarmWork(): Long
//   private fun endAlarmWork(owner: Long)
//   private val planStore: VpnPlanStore
//   private fun persistPlanOffMain()
//   private fun eligibleRecoveryProfiles(hardFailure: Boolean): List<VpnProfile>
//   private fun startRetryRound(reason: String, ...)
//   private fun dropPendingRound()
//   private fun clearRouteChecks()
//   private fun strictPrivateDns(): Boolean
//   private fun ipLiteralEndpoints(): List<Pair<String, Int>>
//   private fun pingProbeTick(myGeneration: Int)
//   private fun gateBytes(proxyUpRead: Long, proxyDownRead: Long): TunInterfaceBytes?
//   private fun watchdogTick(myGeneration: Int)
//   private fun scheduleWakeAlarm(action: String, delayMs: Long, targetGeneration: Int, reason: String)
//   private fun cancelReconnectWake()
//   private fun cancelWakeAlarms()
//   internal fun installKillSwitchBlackholeIfMissing()
//   private fun releaseBlackhole(force: Boolean)
//   private fun stopSleepWatch()
//   private fun notifyWaitNotice(profile: VpnProfile)
//   private fun postToast(profile: VpnProfile, snapshot: VpnConnectionSnapshot, notice: Copy?)
//   private fun wakeReconnectCheck(physicallyOffline: Boolean, ipRoutes: List<Pair<String, Int>>, strictDns: Boolean, work: Long, checkGeneration: Int)
class DesktopVpnService : DesktopVpnSupervisorHost.Lifecycle {

    @Volatile private var generation = 0

    // ── State machine + retry / failover ───────────────────────────────────
    private val triedIds = HashSet<String>()
    private var reconnectRound = 0
    @Volatile internal var userWantsConnection = false
    /** A backoff retry is scheduled and has not fired yet. */
    private var awaitingRetry = false
    /** Profile the current wait (backoff or offline pause) started from. */
    private var waitingProfile: VpnProfile? = null
    private var roundCandidateFilter: Set<String>? = null
    private var roundCandidateScope: Set<String>? = null
    /** Elapsed-realtime moment the current wait started. */
    private var routeCheckFence = 0L
    private var roundByEscapeHatch = false
    /** The last exhausted round was check-only; its backoff is capped. */
    private var lastRoundCheckOnly = false
    // When a screen pull last moved the pending wake forward.
    private var lastScreenPullAtMs = 0L
    /** When a network pull last moved the pending wake forward. */
    private var lastNetworkRetryAtMs = 0L
    /**
     * Elapsed-realtime moment of the next scheduled reconnect wake;
     * Long.MAX_VALUE once the backoff wait has ended.
     */
    private var pendingRetryAtElapsedMs = 0L
    /**
     * The network changed while waiting; the next backoff or offline
     * recheck is shortened to the network retry gap.
     */
    private var networkChangedDuringWait = false
    /** Grows the offline recheck delay round by round. */
    private var offlineRecheckRound = 0

    /**
     * Counts an exhausted recovery round, waits with jittered backoff and
     * schedules the next round through the reconnect wake alarm.
     */
    private fun scheduleBackoffRetry(deadProfile: VpnProfile, reason: String, checkOnly: Boolean = false) {
        // The round count drives both the backoff length and the wait notice. Nothing here resets
        // it.
        reconnectRound++
        var delayMillis = VpnReconnectPolicy.delayWithJitterMillis(
            VpnReconnectPolicy.retryDelaySeconds(reconnectRound),
            ThreadLocalRandom.current().nextDouble()
        )
        if (checkOnly) {
            // Check-only rounds wait at most 3 minutes, whatever the backoff for this round
            // returns.
            delayMillis = minOf(delayMillis, 180_000L)
        }
        val now = clock.elapsedRealtime()
        // A network change seen during the previous wait can shorten this backoff to the next
        // network retry slot, throttled with a 5s gap. The flag is consumed either way.
        if (networkChangedDuringWait) {
            networkChangedDuringWait = false
            val retryAt = VpnReconnectPolicy.networkRetryAt(now, lastNetworkRetryAtMs, 5_000L)
            if (retryAt - now < delayMillis) {
                delayMillis = retryAt - now
                // The last network pull time advances only when the shorter slot is actually used.
                lastNetworkRetryAtMs = retryAt
            }
        }
        dropPendingRound()
        BestLocationStore.recordOutcome(
            applicationContext,
            deadProfile.subscriptionId,
            false,
            clock.currentTimeMillis()
        )
        // A failed round counts as a problem signal only when the device has a network.
        if (hasNetwork && !isPhysicallyOffline()) {
            ProblemSignals.onFailedRound(DiagnosticRouteDetail.of(deadProfile))
        }
        routeCheckFence = now
        awaitingRetry = true
        // retryNow and pullOfflineRecheck compare their pull times against this moment.
        pendingRetryAtElapsedMs = now + delayMillis
        waitingProfile = deadProfile
        roundCandidateFilter = null
        roundCandidateScope = null
        lastRoundCheckOnly = checkOnly
        roundByEscapeHatch = false
        // The next offline pause starts its recheck delay from round 1 again.
        offlineRecheckRound = 0
        persistPlanOffMain()
        cancelWakeAlarms()
        // The blackhole is kept in place for the whole wait.
        installKillSwitchBlackholeIfMissing()
        VeldarioVpnStatusStore.reconnecting(deadProfile, reason, killSwitchHeld)
        VeldarioVpnStatusStore.reportFailure(
            ConnectFailureClassifier.classify(true, false, failureLog.snapshot())
        )
        waitNotice = when {
            // Rounds 1 to 5 show no notice. From round 6 the notice depends on whether the round
            // was check-only.
            reconnectRound < 6 -> null
            checkOnly -> QuickAccessCopy.serversUnreachable
            else -> QuickAccessCopy.serversNotResponding
        }
        notifyWaitNotice(deadProfile)
        Log.w(
            "VeldarioVpn",
            "recovery round $reconnectRound exhausted (${VeldarioRedactor.redact(reason)}); " +
                "retry in ${delayMillis / 1000}s"
        )
        // The alarm carries the generation captured now. If a stop or a new connect bumps the
        // generation before it fires, wakeReconnect ignores it.
        scheduleWakeAlarm("com.veldario.vpn.WAKE_RECONNECT", delayMillis, generation, reason)
    }

    /** Pauses reconnecting while there is no internet and arms the offline recheck. */
    private fun pauseForOffline(profile: VpnProfile, reason: String) {
        dropPendingRound()
        routeCheckFence = clock.elapsedRealtime()
        pausedForOffline = true
        waitNotice = null
        awaitingRetry = false
        waitingProfile = profile
        roundCandidateFilter = null
        roundCandidateScope = null
        roundByEscapeHatch = false
        persistPlanOffMain()
        cancelWakeAlarms()
        installKillSwitchBlackholeIfMissing()
        VeldarioVpnStatusStore.reconnecting(profile, reason, killSwitchHeld)
        VeldarioVpnStatusStore.reportFailure(
            ConnectFailure(
                ConnectFailureKind.NoInternet,
                failureLog.snapshot().map { it.first }.distinct().size
            )
        )
        scheduleOfflineRecheck()
    }

    private fun scheduleOfflineRecheck() {
        // The counter rises before the delay is read, so the first recheck uses round 1.
        offlineRecheckRound++
        var delayMs = VpnReconnectPolicy.offlineRecheckDelaySeconds(offlineRecheckRound) * 1000L
        if (networkChangedDuringWait) {
            networkChangedDuringWait = false
            // After a network change the recheck waits a flat 5s, whatever the round.
            delayMs = 5_000L
        }
        pendingRetryAtElapsedMs = clock.elapsedRealtime() + delayMs
        scheduleWakeAlarm("com.veldario.vpn.WAKE_RECONNECT", delayMs, generation, "offline_recheck")
    }

    /** Moves the pending offline recheck forward, throttled per pull source. */
    private fun pullOfflineRecheck(screen: Boolean = false) {
        // While alarm work is in flight, pulls do not reschedule the wake.
        if (alarmWorkInFlight) return
        val now = clock.elapsedRealtime()
        val last = if (screen) lastScreenPullAtMs else lastNetworkRetryAtMs
        // An overdue wake is pulled to 5s from now instead of the throttled slot.
        val overdue = now >= pendingRetryAtElapsedMs
        val checkAt = if (overdue) now + 5_000L
            else VpnReconnectPolicy.networkRetryAt(now, last, 5_000L)
        // A pull only moves the wake earlier. A slot at or after the pending wake leaves it
        // unchanged.
        if (!overdue && checkAt >= pendingRetryAtElapsedMs) return
        if (screen) lastScreenPullAtMs = checkAt else lastNetworkRetryAtMs = checkAt
        pendingRetryAtElapsedMs = checkAt
        scheduleWakeAlarm("com.veldario.vpn.WAKE_RECONNECT", checkAt - now, generation, "offline_recheck")
    }

    private fun isPhysicallyOffline(): Boolean = networkTracker.offline

    /**
     * Pulls a pending backoff retry forward when the screen or the network
     * asks for it; otherwise remembers that the network changed.
     */
    private fun retryNow(reason: String, screen: Boolean = false) {
        if (!userWantsConnection || pausedForOffline || pausedForEngine) return
        if (isPhysicallyOffline()) return
        if (!awaitingRetry) {
            // With no backoff pending and nothing connected, the change is remembered so the next
            // backoff or offline recheck is shortened. Screen pulls are not remembered.
            if (activeProfile == null && !screen) networkChangedDuringWait = true
            return
        }
        val now = clock.elapsedRealtime()
        val lastPull = if (screen) lastScreenPullAtMs else lastNetworkRetryAtMs
        val overdue = now >= pendingRetryAtElapsedMs
        val pullAt = if (overdue) now + 5_000L
            else VpnReconnectPolicy.networkRetryAt(now, lastPull, 5_000L)
        if (overdue || pullAt < pendingRetryAtElapsedMs) {
            if (screen) lastScreenPullAtMs = pullAt else lastNetworkRetryAtMs = pullAt
            pendingRetryAtElapsedMs = pullAt
            scheduleWakeAlarm("com.veldario.vpn.WAKE_RECONNECT", pullAt - now, generation, reason)
        } else {
            // The pull could not move the wake earlier. The flag shortens the next scheduled wait
            // instead.
            if (!screen) networkChangedDuringWait = true
        }
    }

    private fun wakeReconnect(targetGeneration: Int, reason: String) {
        val planRecoverable = eligibleRecoveryProfiles(hardFailure = true).isNotEmpty()
        // A withdrawn request, a stale generation, an empty recovery plan or an engine pause makes
        // the wake a no-op.
        if (!userWantsConnection || generation != targetGeneration ||
            !planRecoverable ||
            pausedForEngine
        ) {
            return
        }
        if (pausedForOffline) {
            if (alarmWorkInFlight) return
            // The offline gate check runs on probeExecutor; if it cannot be
            // submitted, fall back to the next offline recheck.
            cancelReconnectWake()
            // These inputs are read on this thread and handed to the worker together with the
            // generation they were taken under.
            val checkGeneration = generation
            val physicallyOffline = isPhysicallyOffline()
            val strictDns = strictPrivateDns()
            val ipRoutes = ipLiteralEndpoints()
            val work = beginAlarmWork()
            val submitted = runCatching {
                probeExecutor.execute {
                    wakeReconnectCheck(
                        physicallyOffline,
                        ipRoutes,
                        strictDns,
                        work,
                        checkGeneration,
                    )
                }
            }.isSuccess
            if (!submitted) {
                // The alarm-work token is released before rescheduling, so the in-flight guards
                // here and in pullOfflineRecheck do not block the next wake.
                endAlarmWork(work)
                scheduleOfflineRecheck()
            }
        } else if (awaitingRetry) {
            awaitingRetry = false
            // Long.MAX_VALUE marks the backoff wait as ended.
            pendingRetryAtElapsedMs = Long.MAX_VALUE
            startRetryRound(reason)
        } else if (activeProfile == null) {
            alarmWorkOwner = 0L
            startRetryRound(reason)
        }
    }

    private var planProfiles: List<VpnProfile> = emptyList()
        @Synchronized get
        @Synchronized set
    private var selectedSubscriptionId = ""
    /** Человекочитаемое имя активной локации. */
    private var selectedLocationLabel = ""

    /**
     * Gives up connecting: clears the plan and the wait state, releases the
     * blackhole, reports the failure and stops the engine.
     */
    private fun stopAfterTerminalFailure(profile: VpnProfile, reason: String) {
        userWantsConnection = false
        // Bumping the generation makes pending wake alarms, watchdog ticks and ping ticks
        // scheduled under the old value return without acting.
        generation++
        val stopGeneration = generation
        dropPendingRound()
        clearRouteChecks()
        stopWatchdog()
        stopSleepWatch()
        cancelWakeAlarms()
        mainHandler.removeCallbacksAndMessages(engineWaitToken)
        pausedForEngine = false
        planProfiles = emptyList()
        triedIds.clear()
        selectedLocationLabel = ""
        selectedSubscriptionId = ""
        runCatching { planStore.clear() }
        releaseBlackhole(true)
        // engine_unavailable passes through unchanged and skips the failure classification below.
        val error = if (reason == "engine_unavailable") "engine_unavailable"
            else VpnUserFacingError.forReason(reason)
        VeldarioVpnStatusStore.failed(profile, error)
        failureLog.snapshot()
            .takeIf { it.isNotEmpty() && reason != "engine_unavailable" }
            ?.let { failures ->
                VeldarioVpnStatusStore.reportFailure(
                    ConnectFailureClassifier.classify(!isPhysicallyOffline(), false, failures)
                )
            }
        // The log is cleared so the next connection attempt classifies only its own failures.
        failureLog.clear()
        postToast(profile, VeldarioVpnStatusStore.snapshot(), null)
        activeProfile = null
        engineWorker.execute {
            // The plan is cleared again on the engine worker unless a new connection has started
            // and moved the generation on since this stop.
            if (generation == stopGeneration || !userWantsConnection) {
                runCatching { planStore.clear() }
            }
            engine.stop()
        }
    }

    private fun startWatchdog() {
        stopWatchdog()
        lastUplink = 0L
        lastDownlink = 0L
        proxyUplinkTotal = 0L
        proxyDownlinkTotal = 0L
        egressVerifiedThisSession = false
        exitIpCheckStarted = false
        // The tun counters are anchored at their current totals, so the first tick measures only
        // traffic since the watchdog started.
        val tunAnchor = gateBytes(0L, 0L)
        lastTunUplink = tunAnchor?.txBytes ?: 0L
        lastTunDownlink = tunAnchor?.rxBytes ?: 0L
        tunStallStreak = 0
        probeFailStreak = 0
        idleTicks = 0
        bestDownlinkKbps = 0L
        lastThroughputAtMillis = 0L
        lastThroughputPersistAtMillis = 0L
        tunVerifiedRecorded = false
        flagPassRecorded = false
        ticksSinceDownlinkProgress = 3
        tickCounter = 0
        healthyStreak = 0
        degradedStreak = 0
        lastProbeFailedUnconfirmed = false
        probeWindow.reset()
        throttledStreak = 0
        throttleRotations = 0
        throttleWindow.reset()
        deadDataDemandTicks = 0
        lastFasterHintAtMs = 0L
        resumeProbeRequested = false
        watchdogStartedAtMillis = clock.currentTimeMillis()
        val myGeneration = generation
        // The first tick comes after 9s. Later ticks are planned by rescheduleWatchdog.
        watchdogTask = watchdogExecutor.schedule(
            { watchdogTick(myGeneration) },
            9_000L,
            TimeUnit.MILLISECONDS
        )
        startPingProbe(myGeneration)
    }

    /** Plans the next watchdog tick; a stale generation plans nothing. */
    private fun rescheduleWatchdog(
        myGeneration: Int,
        degradedOrDead: Boolean,
        confirmFast: Boolean = false
    ) {
        // Each tick plans the next one, so a stale generation ends the chain.
        if (generation != myGeneration) return
        val delayMs = VpnHealthCadence.nextIntervalMs(
            clock.currentTimeMillis() - watchdogStartedAtMillis,
            healthyStreak,
            confirmFast,
            degradedOrDead,
            60_000L,
            9_000L,
            28_000L,
            4_000L,
            3
        )
        watchdogTask = watchdogExecutor.schedule(
            { watchdogTick(myGeneration) },
            delayMs,
            TimeUnit.MILLISECONDS
        )
    }

    private fun stopWatchdog() {
        // A tick that is already running is not interrupted.
        watchdogTask?.cancel(false)
        watchdogTask = null
        stopPingProbe()
    }

    /** Fixed-rate ping probe (every 4s), independent of the watchdog cadence. */
    private fun startPingProbe(myGeneration: Int) {
        stopPingProbe()
        pingProbeTicks = 0
        // With a fixed delay there is 4s between the end of one tick and the start of the next, so
        // slow ticks never overlap.
        pingProbeTask = pingExecutor.scheduleWithFixedDelay(
            { pingProbeTick(myGeneration) },
            4_000L,
            4_000L,
            TimeUnit.MILLISECONDS
        )
    }

    private fun stopPingProbe() {
        pingProbeTask?.cancel(false)
        pingProbeTask = null
    }
}
