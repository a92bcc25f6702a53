package com.veldario.vpn.desktop.vpn

import androidx.compose.runtime.internal.StabilityInferred
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.engine.EngineEvent
import com.veldario.vpn.core.engine.EngineNetwork
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.telemetry.DiagnosticRouteDetail
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.LocalLinkReachability
import com.veldario.vpn.core.vpn.NetworkFlagStore
import com.veldario.vpn.core.vpn.StuckConfigCheck
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnFailoverPlanner
import com.veldario.vpn.core.vpn.VpnFasterServerNudgeGate
import com.veldario.vpn.core.vpn.VpnLocalProxy
import com.veldario.vpn.core.vpn.VpnThroughputFloorGate
import com.veldario.vpn.core.vpn.XdriveTransport
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.NetworkInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@StabilityInferred(parameters = 0)
class DesktopVpnService : DesktopVpnSupervisorHost.Lifecycle {

    private lateinit var applicationContext: Context
    private lateinit var port: DesktopEnginePort
    private lateinit var engine: VpnEngine
    private var activeProfile: VpnProfile? = null
    private lateinit var clock: ServiceClock
    private lateinit var engineWorker: ExecutorService
    private lateinit var probeExecutor: ExecutorService
    private lateinit var mainHandler: ServiceHandler
    @Volatile
    private var generation = 0
    // Profiles already tried, keyed by runtimeCandidateKey.
    private val triedIds = mutableSetOf<String>()
    private lateinit var selectedSubscriptionId: String
    private var dialValidated = false
    @Volatile
    private var automaticSwitchEnabled = false
    @Volatile
    private var bestDownlinkKbps = 0L
    @Volatile
    private var flagPassRecorded = false
    private var healthyStreak = 0
    private var throttleRotations = 0
    private var deadDataDemandTicks = 0
    @Volatile
    private var lastAdaptiveSwitchAtMs = 0L
    private var lastFasterHintAtMs = 0L
    private lateinit var networkTracker: EngineNetworkTracker

    private var hasNetwork = false
    private var pausedForOffline = false
    private var activeUnderlyingHandle: Long? = null
    private var pendingNetworkLossPause: Runnable? = null
    private var destroyed = false

    private fun scheduleStuckCheck(myGeneration: Int, profile: VpnProfile) {
        // Nothing to probe through without the local proxy.
        if (VpnLocalProxy.info == null) return
        // A recent pass on this route needs no new check.
        if (NetworkFlagStore.passedRecently(applicationContext, profile.route, clock.currentTimeMillis())) return
        // A route flagged here is re-checked only after claiming a recheck, and then judged pass-only.
        val now = clock.currentTimeMillis()
        val passOnly = NetworkFlagStore.isFlaggedHere(applicationContext, profile.route, now)
        if (passOnly && !NetworkFlagStore.claimRecheck(applicationContext, profile.route, now)) return
        mainHandler.postDelayed({
            // Twenty seconds later the session may have moved on: a new generation, another
            // profile, or a pass already recorded each drop this check.
            if (generation != myGeneration || activeProfile !== profile || flagPassRecorded) return@postDelayed
            try {
                probeExecutor.execute {
                    var verdict = StuckConfigCheck.run(VpnLocalProxy.info)
                    // A stuck verdict only counts while the local link is reachable.
                    if (verdict == StuckConfigCheck.Verdict.STUCK && !localLinkReachable()) {
                        verdict = StuckConfigCheck.Verdict.UNJUDGED
                    }
                    // A re-check can only record a pass, never a new strike.
                    if (passOnly && verdict != StuckConfigCheck.Verdict.PASSED) {
                        verdict = StuckConfigCheck.Verdict.UNJUDGED
                    }
                    // The verdict goes back to the main handler, where onStuckCheck checks
                    // generation and profile again before acting.
                    mainHandler.post { onStuckCheck(myGeneration, profile, verdict) }
                }
            } catch (e: RejectedExecutionException) {
                // Executor already shut down: the service is tearing down, nothing to judge.
            }
        }, 20000L)
    }

    private fun onStuckCheck(myGeneration: Int, profile: VpnProfile, verdict: StuckConfigCheck.Verdict) {
        if (generation != myGeneration || activeProfile !== profile) return
        val now = clock.currentTimeMillis()
        when (verdict) {
            StuckConfigCheck.Verdict.PASSED -> {
                flagPassRecorded = true
                NetworkFlagStore.passed(applicationContext, profile.route, now)
            }
            StuckConfigCheck.Verdict.STUCK -> {
                // A stall while physically offline or with a network-loss pause pending is not
                // held against the route.
                if (flagPassRecorded || isPhysicallyOffline() || pendingNetworkLossPause != null) return
                Log.w("VeldarioVpn", "stuck check: route connected but did not carry 320 KB")
                NetworkFlagStore.strike(applicationContext, profile.route, "bulk_stall", 2, now)
                // Only move on when another untried, unflagged candidate exists.
                val untried = eligibleRecoveryProfiles(true).any {
                    it !== profile && FinalMaskPolicy.runtimeCandidateKey(it) !in triedIds &&
                        !NetworkFlagStore.isFlaggedHere(applicationContext, it.route, now)
                }
                // Without another untried, unflagged candidate the session stays on this profile
                // after the strike.
                if (untried) advanceOrRetry(profile, "bulk_stall", failedProfileMayRetry = false)
            }
            StuckConfigCheck.Verdict.UNJUDGED -> Unit
        }
    }

    private fun maybeHandleDeadData(myGeneration: Int): Boolean {
        // At most two dead-data rotations are made while this counter stands.
        if (throttleRotations >= 2) return false
        // Wait 45 s after the last adaptive switch so a fresh profile has time to show its
        // throughput.
        if (clock.currentTimeMillis() - lastAdaptiveSwitchAtMs < 45000L) {
            return false
        }
        val hasUntriedSibling = nextUntriedRecoveryCandidate() != null
        // Asks the gate with a floor of 1000 kbps and 6 demand ticks.
        if (!VpnThroughputFloorGate.isDeadData(
                bestDownlinkKbps, deadDataDemandTicks,
                1000L,
                6,
                hasUntriedSibling,
            )
        ) return false
        val current = activeProfile ?: return false

        val currentFamily = VpnFailoverPlanner.transportFamily(
            ConfigIdentity.serialName(current.protocol),
            current.route.transport,
        )
        val siblings = eligibleRecoveryProfiles()
            .filter { FinalMaskPolicy.runtimeCandidateKey(it) !in triedIds }
        // Prefers a sibling of a different transport family; with no untried sibling there is
        // nothing to rotate to.
        val next = VpnFailoverPlanner.nextPreferringDifferentTransport(currentFamily, siblings) { p ->
            VpnFailoverPlanner.transportFamily(ConfigIdentity.serialName(p.protocol), p.route.transport)
        } ?: return false
        // Counters are updated here, before the post, so the next tick sees the cooldown and a
        // fresh demand count.
        throttleRotations++
        lastAdaptiveSwitchAtMs = clock.currentTimeMillis()
        deadDataDemandTicks = 0
        Log.w("VeldarioVpn", "live dead-data floor tripped (peak < floor under demand); rotating to a better sibling")
        NetworkFlagStore.strike(applicationContext, current.route, "dead_data", 2, clock.currentTimeMillis())
        // The rotation itself runs on the main handler and is dropped if the generation has
        // changed by then.
        mainHandler.post { onConfigThrottled(myGeneration, next) }
        return true
    }

    private fun maybePublishFasterServerHint(myGeneration: Int) {
        val profile = activeProfile ?: return
        val stuck = VpnFasterServerNudgeGate.sessionStuck(
            bestDownlinkKbps,
            healthyStreak,
            1000L,
            4,
        ) && deadDataDemandTicks >= 6
        if (!stuck) {
            // Zero means no hint is showing, so the clear is posted only once per shown hint.
            if (lastFasterHintAtMs != 0L) {
                lastFasterHintAtMs = 0L
                mainHandler.post {
                    if (generation == myGeneration) VeldarioVpnStatusStore.updateFasterServerHint(profile, null)
                }
            }
            return
        }
        val now = clock.currentTimeMillis()
        // Republish at most every 45 s; a hint at 100000 ms allows the next at 145000 ms or later.
        if (lastFasterHintAtMs != 0L && now - lastFasterHintAtMs < 45000L) {
            return
        }
        lastFasterHintAtMs = now
        // Captured now so the posted update carries the value from this tick.
        val hintKbps = bestDownlinkKbps
        mainHandler.post {
            if (generation == myGeneration) VeldarioVpnStatusStore.updateFasterServerHint(profile, hintKbps)
        }
    }

    // Rotate off a throttled config to the given sibling.
    private fun onConfigThrottled(myGeneration: Int, next: VpnProfile) {
        if (generation != myGeneration) return
        // Without automatic switching, only a sibling in the selected subscription is taken;
        // otherwise the watchdog is re-armed.
        if (!automaticSwitchEnabled && next.subscriptionId != selectedSubscriptionId) {
            rescheduleWatchdog(myGeneration, true)
            return
        }
        val throttled = activeProfile ?: return
        Log.w("VeldarioVpn", "config throttled; rotating to a different-transport sibling")
        ConfigHealthReporter.record(ConfigIdentity.from(throttled), "throttled", clock.currentTimeMillis())
        ConfigHealthReporter.flush()
        stopWatchdog()
        // The blackhole goes in before the engine stops, so there is no gap between the stop and
        // the next launch.
        installKillSwitchBlackhole()
        // The engine stops on the worker, off the main handler.
        engineWorker.execute { engine.stop() }
        launchProfile(next, false, "throttled")
    }

    // Probes every quorum URL in parallel; a failed, rejected or timed-out probe reads as -1.
    private fun runQuorumProbe(): List<Long> {
        // All probes are submitted before any is awaited, so they run in parallel.
        val futures = QUORUM_PROBE_URLS.map { url ->
            try {
                probeExecutor.submit<Long> { engine.measureDelay(url) }
            } catch (e: RejectedExecutionException) {
                null // shut down: no probe this tick
            }
        }
        return futures.map { future ->
            if (future == null) return@map -1L
            try {
                // Each wait gets the full timeout, so with the 7000 ms default the three waits can
                // take up to 21 s in all.
                future.get(activeProbeTimeoutMs(), TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                // Interrupts a probe still running so it does not hold a probe thread.
                future.cancel(true)
                -1L
            }
        }
    }

    private fun activeProbeTimeoutMs(): Long {
        return XdriveTransport.probeTimeoutMs(activeProfile?.route?.transport, PROBE_TIMEOUT_MS)
    }

    /**
     * A route is last-resort when marked so, or when it is an xdrive route from outside the
     * selected subscription.
     */
    private fun isLastResortRoute(profile: VpnProfile): Boolean =
        profile.finalMaskLastResort ||
            (XdriveTransport.isXdrive(profile.route.transport) && profile.subscriptionId != selectedSubscriptionId)

    private fun localLinkReachable(): Boolean =
        LocalLinkReachability.checkWith(port::probeLocalLink, strictPrivateDns()) == LocalLinkReachability.State.Online

    private fun onLocalLinkDown(myGeneration: Int) {
        if (generation != myGeneration) return
        val paused = activeProfile ?: return
        Log.w("VeldarioVpn", "local link down; pausing (no drop recorded)")
        // Read before the state is reset; only a session that had validated reports a lost
        // connection.
        val wasLive = dialValidated
        hasNetwork = false
        pausedForOffline = true
        // Bumping the generation drops every callback already posted for this session.
        generation++
        stopWatchdog()
        installKillSwitchBlackhole()
        engineWorker.execute { engine.stop() }
        activeProfile = null
        if (wasLive) notifyConnectionLost(paused)
        pauseForOffline(paused, reason = "network_lost")
    }

    private fun onConnectionDead(myGeneration: Int, reason: String) {
        if (generation != myGeneration) return
        // A drop while offline or with a loss pause pending is handled as link-down: no strike and
        // no drop record.
        if (isPhysicallyOffline() || pendingNetworkLossPause != null) {
            onLocalLinkDown(myGeneration)
            return
        }
        val dead = activeProfile ?: return
        Log.w("VeldarioVpn", "connection dead ($reason); reconnecting")
        // Only these two reasons strike the route; other drops are recorded but not flagged.
        if (reason == "no_traffic" || reason == "no_tun_downlink") {
            NetworkFlagStore.strike(applicationContext, dead.route, reason, now = clock.currentTimeMillis())
        }
        ConfigHealthReporter.record(ConfigIdentity.from(dead), "mid_session_drop", clock.currentTimeMillis(), reason)
        ConfigHealthReporter.flush()
        DiagnosticReporter.emit("tunnel_drop", "warning", reason, DiagnosticRouteDetail.of(dead))
        DiagnosticReporter.flush()
        advanceOrRetry(dead, reason)
    }

    // Fail over from a degraded config; without automatic switching and with no untried
    // candidate, keep the session and re-check later.
    private fun onConfigDegraded(myGeneration: Int) {
        if (generation != myGeneration) return
        // With automatic switching off, an untried candidate still allows failover.
        if (!automaticSwitchEnabled && nextUntriedRecoveryCandidate() == null) {
            rescheduleWatchdog(myGeneration, true)
            return
        }
        val degraded = activeProfile ?: return
        Log.w("VeldarioVpn", "config degraded; failing over to a better sibling (no drop recorded)")
        ConfigHealthReporter.record(ConfigIdentity.from(degraded), "degraded_failover", clock.currentTimeMillis())
        ConfigHealthReporter.flush()
        advanceOrRetry(degraded, "degraded", false)
    }

    // Dispatches engine events by name; ignored once the service is destroyed.
    private fun onEngineEvent(event: EngineEvent) {
        if (destroyed) return
        when (event.name) {
            "tunState" -> Log.d("VeldarioVpn", "tun state up=${(event.data["up"] as? JsonPrimitive)?.contentOrNull}")
            "client.attached" -> onEngineAttached()
            "network" -> {
                // A network event whose data cannot be parsed is ignored.
                val net = runCatching { EngineNetwork.from(event.data) }.getOrNull() ?: return
                // Keep the shared NetworkInfo current before tracking the change.
                NetworkInfo.update(net)
                onEngineNetwork(net)
            }
            "client.detached" -> onEngineDetached()
            "coreStopped" -> onCoreStopped(
                coreId = (event.data["coreId"] as? JsonPrimitive)?.contentOrNull,
                reason = (event.data["reason"] as? JsonPrimitive)?.contentOrNull,
            )
        }
    }

    // Translates an engine network snapshot into an underlay change.
    private fun onEngineNetwork(net: EngineNetwork) {
        when (val change = networkTracker.update(net)) {
            EngineNetworkTracker.Change.Seeded -> {
                Log.d("VeldarioVpn", "network seeded online=${net.online} kind=${net.kind}")
                // A first snapshot that is offline marks the network unavailable rather than
                // leaving it unset.
                if (net.online) {
                    hasNetwork = true
                    activeUnderlyingHandle = EngineNetworkTracker.handle(net)
                } else {
                    markNetworkUnavailable()
                }
            }
            EngineNetworkTracker.Change.Unchanged -> Unit
            EngineNetworkTracker.Change.CameOnline -> onUnderlayAvailable(net)
            EngineNetworkTracker.Change.WentOffline -> onUnderlayLost()
            is EngineNetworkTracker.Change.Moved -> onNetworkAvailable(net, change.fromHandle)
        }
    }

    companion object {
        private const val PROBE_TIMEOUT_MS = 7000L
        private val QUORUM_PROBE_URLS = listOf(
            "https://cp.cloudflare.com/generate_204",
            "https://www.gstatic.com/generate_204",
            "https://www.google.com/generate_204",
        )
    }
}
