package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.engine.EngineNetwork
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.NetworkHandoverPolicy
import com.veldario.vpn.core.vpn.RouteSentinel
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnUnderlyingNetworkPolicy
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.NetworkInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

// This file shows part 12 of 14 of DesktopVpnService. This part handles network
// underlay changes, offline pauses, redial and wake alarms, and the teardown paths.
// Members used here but declared in other parts:
//   private fun getPlanStore(): VpnPlanStore
//   fun shutdown()
//   private fun resetRecoveryState()
//   private fun launchProfile(profile: VpnProfile, fresh: Boolean, reason: String, quiet: Boolean)
//   private fun eligibleRecoveryProfiles(hardFailure: Boolean): List<VpnProfile>
//   private fun isEligibleRoute(profile: VpnProfile, hardFailure: Boolean): Boolean
//   private fun startRetryRound(reason: String, fresh: Boolean, filter: Set<String>?, scoped: Boolean)
//   private fun dropPendingRound()
//   private fun checkPlanRoutes(fresh: Boolean)
//   private fun clearRouteChecks()
//   private fun preferenceOrder(profiles: List<VpnProfile>): List<VpnProfile>
//   private fun isPhysicallyOffline(): Boolean
//   private fun retryNow(reason: String, fresh: Boolean)
//   private fun wakeReconnect(targetGeneration: Int, reason: String)
//   private fun stopWatchdog()
//   private fun recordSessionThroughput(profile: VpnProfile?)
//   private fun onLocalLinkDown(myGeneration: Int)
//   private fun onEngineNetwork(network: EngineNetwork)
//   private fun releaseBlackhole(force: Boolean)
//   private fun allowLan(): Boolean
//   private fun stopSleepWatch()
class DesktopVpnService : DesktopVpnSupervisorHost.Lifecycle {
    private val port: DesktopEnginePort
    private val engine: VpnEngine

    internal var activeProfile: VpnProfile? = null

    private val clock: ServiceClock
    private val engineWorker: ExecutorService
    private val probeExecutor: ExecutorService
    private val watchdogExecutor: ScheduledExecutorService
    private val pingExecutor: ScheduledExecutorService
    internal val mainHandler: ServiceHandler

    @Volatile
    private var generation = 0

    @Volatile
    private var planProfiles: List<VpnProfile> = emptyList()
    private val triedIds: MutableSet<String> = mutableSetOf()
    private var reconnectRound = 0

    @Volatile
    internal var userWantsConnection = false
    private var selectedSubscriptionId = ""
    private var awaitingRetry = false
    private var roundCandidateFilter: Set<String>? = null
    private var roundCandidateScope: Set<String>? = null
    private var routeCheckFence = 0L
    private var lastNetworkChangeAtElapsedMs = 0L
    private var lastRedialAtElapsedMs = 0L
    private var recentRedialsAtMs: List<Long> = emptyList()
    private var selectedLocationLabel = ""

    @Volatile
    internal var killSwitchEnabled = false

    private val preferenceScope: CoroutineScope
    private var killSwitchHeld = false
    private var lastWorkingProfile: VpnProfile? = null

    private var engineSubscription: AutoCloseable? = null

    private val networkTracker: EngineNetworkTracker
    private var hasNetwork = false
    private var pausedForOffline = false
    private var activeUnderlyingHandle: Long? = null
    private var pendingNetworkLossPause: Runnable? = null

    private var destroyed = false

    private val reconnectWakeToken = Any()
    private val redialWakeToken = Any()
    private val engineWaitToken = Any()

    private fun ensureNetworkMonitor() {
        if (networkTracker.known) return
        // The cached status is applied first, then a fresh probe replaces it asynchronously.
        NetworkInfo.last?.let { onEngineNetwork(it) }
        seedNetworkStatus()
    }

    private fun seedNetworkStatus() {
        // execute may reject once the probe executor has been shut down; that case is ignored.
        runCatching {
            probeExecutor.execute {
                val status = port.networkStatus() ?: return@execute
                mainHandler.post {
                    // The probe can finish after shutdown, so a destroyed service ignores the
                    // result.
                    if (destroyed) return@post
                    NetworkInfo.update(status)
                    onEngineNetwork(status)
                }
            }
        }
    }

    private fun onUnderlayAvailable(network: EngineNetwork) {
        Log.d("VeldarioVpn", "underlay up if=${network.interfaceIndex} kind=${network.kind} wasOffline=true")
        markNetworkChanged()
        hasNetwork = true
        activeUnderlyingHandle = EngineNetworkTracker.handle(network)
        cancelPendingNetworkLossPause()
        // Network state above is kept current even without a wanted connection, so a later connect
        // starts from it.
        if (!userWantsConnection) return
        if (activeProfile == null || pausedForOffline) {
            // Returns false when not paused, so with no active profile the code falls through to
            // an immediate retry.
            if (!resumeAfterNetworkAvailable()) retryNow(reason = "network_changed")
        } else {
            // Another usable underlay arrived while we're online: re-home onto it.
            scheduleRedial()
        }
    }

    private fun onUnderlayLost() {
        Log.d("VeldarioVpn", "underlay lost; no network left")
        markNetworkChanged()
        activeUnderlyingHandle = null
        markNetworkUnavailable()
        scheduleNetworkLossPause()
    }

    private fun scheduleNetworkLossPause() {
        // Give the link a grace period before pausing for offline.
        if (!userWantsConnection || activeProfile == null) return
        cancelPendingNetworkLossPause()
        // Captured so the pause does nothing once a disconnect or shutdown has bumped generation
        // before the 6000 ms grace ends.
        val lossGeneration = generation
        val pause = Runnable {
            // Cleared first so a later cancel does not try to remove a runnable that has already
            // run.
            pendingNetworkLossPause = null
            Log.d(
                "VeldarioVpn",
                "network loss grace over: stillOffline=${isPhysicallyOffline()} current=${generation == lossGeneration}"
            )
            if (isPhysicallyOffline() && userWantsConnection && generation == lossGeneration) {
                onLocalLinkDown(lossGeneration)
            }
        }
        pendingNetworkLossPause = pause
        // Any underlay that comes back within 6000 ms cancels this through
        // cancelPendingNetworkLossPause, so a brief drop never pauses the session.
        mainHandler.postDelayed(pause, 6000L)
    }

    private fun onNetworkAvailable(newDefault: EngineNetwork, previousHandle: Long?) {
        // A default network with no handle is ignored entirely, leaving all state as it was.
        val newHandle = EngineNetworkTracker.handle(newDefault) ?: return
        val decision = VpnUnderlyingNetworkPolicy.onAvailable(
            previousHandle = previousHandle,
            candidateHandle = newHandle,
            fallbackActive = false,
            active = activeProfile != null,
        )
        Log.d(
            "VeldarioVpn",
            "network available if=${newDefault.interfaceIndex} kind=${newDefault.kind} previous=$previousHandle " +
                "accept=${decision.accept} redial=${decision.shouldRedial} awaitingRetry=$awaitingRetry paused=$pausedForOffline",
        )
        if (!decision.accept) return

        val changed = previousHandle == null || previousHandle != newHandle
        // A switch away from a previously seen network is a genuine physical change.
        val isGenuineChange = changed && previousHandle != null
        if (isGenuineChange) markNetworkChanged()
        hasNetwork = true
        cancelPendingNetworkLossPause()
        activeUnderlyingHandle = newHandle
        if (!userWantsConnection) return
        if (pausedForOffline) {
            // While paused, the same handle coming back does not resume; only a new or first-seen
            // handle does.
            if (changed) resumeAfterNetworkAvailable()
            return
        }
        if (isGenuineChange && activeProfile == null) {
            // No live session while the network moved: retry right away on the new one.
            retryNow(reason = "network_changed")
            return
        }
        if (decision.shouldRedial) scheduleRedial()
    }

    private fun resumeAfterNetworkAvailable(): Boolean {
        if (!userWantsConnection || !pausedForOffline) return false
        resumeFromOfflinePause("network_restored")
        return true
    }

    private fun resumeFromOfflinePause(reason: String, answeredIpEndpoints: Set<Pair<String, Int>> = emptySet()) {
        pausedForOffline = false
        hasNetwork = true
        // Route checks from before the pause are fenced off from the resumed session.
        routeCheckFence = clock.elapsedRealtime()
        roundCandidateFilter = null
        roundCandidateScope = null
        triedIds.clear()
        // Prefer a route whose endpoint is known to have answered.
        val answeredRoute = answeredIpEndpoints.takeIf { it.isNotEmpty() }?.let { answered ->
            preferenceOrder(eligibleRecoveryProfiles(true)).firstOrNull {
                RouteSentinel.endpointFor(it) in answered
            }
        }
        if (answeredRoute != null) {
            launchProfile(answeredRoute, fresh = false, reason = reason)
            checkPlanRoutes()
            return
        }
        // A retry round was already under way before the pause, so it is restarted rather than
        // relaunching a single profile.
        if (reconnectRound > 0) {
            startRetryRound(reason)
            return
        }
        val lastWorkingKey = lastWorkingProfile
            ?.takeIf { isEligibleRoute(it, true) }
            ?.let { FinalMaskPolicy.runtimeCandidateKey(it) }
        // Falls back from the last working route to the first eligible one, then to the first plan
        // profile. With an empty plan nothing launches, though the pause flag is already cleared.
        val profile = planProfiles.firstOrNull { FinalMaskPolicy.runtimeCandidateKey(it) == lastWorkingKey }
            ?: eligibleRecoveryProfiles(true).firstOrNull()
            ?: planProfiles.firstOrNull()
            ?: return
        launchProfile(profile, fresh = false, reason = reason)
        checkPlanRoutes()
    }

    private fun cancelPendingNetworkLossPause() {
        pendingNetworkLossPause?.let { mainHandler.removeCallbacks(it) }
        pendingNetworkLossPause = null
    }

    private fun markNetworkChanged() {
        lastNetworkChangeAtElapsedMs = clock.elapsedRealtime()
        ProblemSignals.onNetworkChanged()
    }

    private fun markNetworkUnavailable() {
        hasNetwork = false
    }

    private fun scheduleRedial() {
        val now = clock.elapsedRealtime()
        val delay = NetworkHandoverPolicy.redialDelayMs(
            fallbackActive = false,
            redialsAtMs = recentRedialsAtMs,
            nowMs = now,
        )
        Log.d("VeldarioVpn", "network hand-over: same-route re-dial in $delay ms")
        scheduleWakeAlarm("com.veldario.vpn.WAKE_REDIAL", delayMs = delay, targetGeneration = generation)
    }

    /** Re-dial the active profile on the current network. */
    private fun wakeRedial(targetGeneration: Int) {
        // The alarm is stale if the user disconnected, a newer session began, the session ended or
        // an offline pause started.
        if (
            !userWantsConnection ||
            generation != targetGeneration ||
            activeProfile == null ||
            pausedForOffline
        ) return
        val currentProfile = activeProfile ?: return
        val now = clock.elapsedRealtime()
        lastRedialAtElapsedMs = now
        // The trimmed timestamps feed redialDelayMs, so frequent hand-overs lengthen the next
        // delay.
        recentRedialsAtMs = NetworkHandoverPolicy.trim(
            recentRedialsAtMs + now, now,
        )
        // The current route is marked untried again so the relaunch is not treated as already
        // attempted.
        triedIds.remove(FinalMaskPolicy.runtimeCandidateKey(currentProfile))
        ConfigHealthReporter.record(ConfigIdentity.from(currentProfile), "reconnect", clock.currentTimeMillis())
        ConfigHealthReporter.flush()
        // Applied before relaunching so traffic stays blocked while the engine re-dials, when the
        // kill switch is on.
        installKillSwitchBlackhole()
        launchProfile(currentProfile, fresh = false, reason = "network_changed", quiet = true)
    }

    private fun scheduleWakeAlarm(
        action: String,
        delayMs: Long,
        targetGeneration: Int,
        reason: String? = null,
    ) {
        val token = wakeToken(action)
        // Only one alarm per token stays pending, so a new schedule replaces the earlier one.
        // Every action except WAKE_REDIAL shares the reconnect token.
        mainHandler.removeCallbacksAndMessages(token)
        mainHandler.postAtTime(
            { runWakeInProcess(action, targetGeneration, reason) },
            token,
            clock.elapsedRealtime() + delayMs,
        )
    }

    private fun wakeToken(action: String): Any = when (action) {
        "com.veldario.vpn.WAKE_REDIAL" -> redialWakeToken
        else -> reconnectWakeToken
    }

    private fun runWakeInProcess(action: String, targetGeneration: Int, reason: String?) {
        // Unknown actions are dropped without effect.
        when (action) {
            "com.veldario.vpn.WAKE_RECONNECT" -> wakeReconnect(targetGeneration, reason ?: "reconnect")
            "com.veldario.vpn.WAKE_REDIAL" -> wakeRedial(targetGeneration)
        }
    }

    private fun cancelReconnectWake() {
        mainHandler.removeCallbacksAndMessages(reconnectWakeToken)
    }

    private fun cancelWakeAlarms() {
        mainHandler.removeCallbacksAndMessages(reconnectWakeToken)
        mainHandler.removeCallbacksAndMessages(redialWakeToken)
    }

    /**
     * End the user's session: clear the plan, release the kill-switch hold and stop
     * the engine on the engine worker.
     */
    private fun handleDisconnect() {
        if (destroyed) return
        userWantsConnection = false
        // Invalidates pending loss pauses, wake alarms and engine callbacks captured under the old
        // generation.
        generation++
        val disconnectGeneration = generation
        val disconnectingProfile = activeProfile
        VeldarioVpnStatusStore.disconnecting(disconnectingProfile)
        stopWatchdog()
        stopSleepWatch()
        cancelPendingNetworkLossPause()
        resetRecoveryState()
        lastWorkingProfile = null
        // activeProfile is still set here; it is cleared later on the main thread once the engine
        // has stopped.
        recordSessionThroughput(activeProfile)
        cancelWakeAlarms()
        planProfiles = emptyList()
        selectedLocationLabel = ""
        selectedSubscriptionId = ""
        // Cleared at once so nothing reads a stale plan while the stop is queued behind other
        // engine work.
        runCatching { getPlanStore().clear() }
        releaseBlackhole(force = true)
        engineWorker.execute {
            // A session started meanwhile owns the plan store; leave it alone then.
            if (generation == disconnectGeneration || !userWantsConnection) {
                runCatching { getPlanStore().clear() }
            }
            engine.stop()
            mainHandler.post {
                // A session started while the engine was stopping keeps its own profile and
                // status.
                if (generation == disconnectGeneration) {
                    activeProfile = null
                    VeldarioVpnStatusStore.disconnected()
                }
            }
        }
    }

    private fun shutdownOnServiceThread() {
        if (destroyed) return
        userWantsConnection = false
        // Set before anything else so callbacks already posted, such as the network status probe,
        // see it and return.
        destroyed = true
        generation++
        dropPendingRound()
        clearRouteChecks()
        val shuttingDownProfile = activeProfile
        stopWatchdog()
        stopSleepWatch()
        cancelPendingNetworkLossPause()
        recordSessionThroughput(shuttingDownProfile)
        cancelWakeAlarms()
        mainHandler.removeCallbacksAndMessages(engineWaitToken)
        preferenceScope.cancel()
        runCatching { engineSubscription?.close() }
        engineSubscription = null
        releaseBlackhole(force = true)
        // shutdown() still runs the queued stop before the worker ends.
        runCatching { engineWorker.execute { engine.stop() } }
        engineWorker.shutdown()
        // These are stopped with interrupts; only engineWorker gets an orderly shutdown so the
        // stop can finish.
        probeExecutor.shutdownNow()
        pingExecutor.shutdownNow()
        watchdogExecutor.shutdownNow()
        VeldarioVpnStatusStore.serviceStopped(shuttingDownProfile)
        activeProfile = null
    }

    /**
     * Hold the kill-switch blackhole when the user enabled it and still wants a
     * connection; [allowLan] decides whether LAN traffic stays reachable.
     */
    private fun installKillSwitchBlackhole() {
        if (!killSwitchEnabled || !userWantsConnection) return
        try {
            port.holdKillSwitch(allowLan())
            // Set only on success, so installKillSwitchBlackholeIfMissing tries again after a
            // failed hold.
            killSwitchHeld = true
        } catch (error: Throwable) {
            // A failed hold is logged and not rethrown; the connection continues without it.
            Log.w("VeldarioVpn", "kill-switch hold failed: ${error.javaClass.simpleName}")
        }
    }

    /** Install the kill-switch hold unless one is already held. */
    internal fun installKillSwitchBlackholeIfMissing() {
        if (!killSwitchHeld) installKillSwitchBlackhole()
    }

}
