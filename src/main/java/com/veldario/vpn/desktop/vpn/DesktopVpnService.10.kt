package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.vpn.AdaptiveQuicAction
import com.veldario.vpn.core.vpn.DeviceTier
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.ProxyStatTotals
import com.veldario.vpn.core.vpn.SiteRulesRouting
import com.veldario.vpn.core.vpn.TunInterfaceBytes
import com.veldario.vpn.core.vpn.VpnAdaptiveQuicGate
import com.veldario.vpn.core.vpn.VpnDownlinkGate
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnFailoverPlanner
import com.veldario.vpn.core.vpn.VpnHealthBand
import com.veldario.vpn.core.vpn.VpnHealthGrader
import com.veldario.vpn.core.vpn.VpnProbeQuorum
import com.veldario.vpn.core.vpn.VpnProbeWindow
import com.veldario.vpn.core.vpn.VpnThrottleGate
import com.veldario.vpn.core.vpn.VpnThrottleWindow
import com.veldario.vpn.core.vpn.VpnThroughputMeter
import com.veldario.vpn.core.vpn.XdriveTransport
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log

class DesktopVpnService(
    private val deps: DesktopVpnDeps,
) : DesktopVpnSupervisorHost.Lifecycle {

    private val applicationContext: Context = deps.applicationContext
    private val port: DesktopEnginePort = deps.port
    private val engine: VpnEngine = deps.port.engine

    private var activeProfile: VpnProfile? = null

    /** Memoized [gatesOnProxy] result, keyed by profile identity. */
    @Volatile private var proxyGateCache: Pair<VpnProfile, Boolean>? = null
    private val clock: ServiceClock = deps.systemClock
    private val mainHandler = ServiceHandler()

    /**
     * Each posted callback and watchdog pass compares against this, so work from an older session
     * is ignored.
     */
    @Volatile private var generation: Int = 0
    private val triedIds = mutableSetOf<String>()
    @Volatile private var quicMode: String = PingConfigPreferences.QUIC_IPV4_BLOCK
    /** Per-session request to block udp/443 (QUIC), passed to the adaptive QUIC gate. */
    @Volatile private var forceBlockQuicThisSession: Boolean = false
    @Volatile private var adaptiveQuicEnabled: Boolean = false

    private var pingProbeTicks = 0

    /** Measures proxy delay via generate_204 probes and publishes it to [VeldarioVpnStatusStore]. */
    private fun pingProbeTick(myGeneration: Int) {
        if (generation != myGeneration) return
        val profile = activeProfile ?: return
        // The tick counter advances on every running tick, so backgrounded probes run when the
        // count is a multiple of 4.
        if (!engine.isRunning) return
        // Arka planda yalniz her 4 tickte bir calis.
        pingProbeTicks++
        if (!isAppForeground() && pingProbeTicks % 4 != 0) return
        // A delay counts only within 1 to 30_000 ms; the second URL is tried only when the first
        // fails that check, and nothing is published if both do.
        val delay = measureDelayBounded("https://www.gstatic.com/generate_204").takeIf { it in 1L..30_000L }
            ?: measureDelayBounded("https://cp.cloudflare.com/generate_204").takeIf { it in 1L..30_000L }
            ?: return
        mainHandler.post {
            // The check is repeated because the post runs later and the session may have changed
            // by then.
            if (generation != myGeneration) return@post
            VeldarioVpnStatusStore.updateProxyDelay(profile, delay)
        }
    }

    private fun isAppForeground(): Boolean = appForeground

    private var deviceTier: DeviceTier? = null

    private var lastUplink = 0L
    private var lastDownlink = 0L

    /** Son tick'teki TUN (yoksa kumulatif proxy) bayt toplamlari. */
    private var lastTunUplink = 0L
    private var lastTunDownlink = 0L

    /** Kumulatif proxy baytlari. */
    private var proxyUplinkTotal = 0L
    private var proxyDownlinkTotal = 0L
    /** Uplink ilerleyip tun downlink ilerlemeyen art arda tick sayisi. */
    private var tunStallStreak = 0
    private var probeFailStreak = 0
    private var idleTicks = 0

    /** Oturum boyunca gozlemlenen en yuksek downlink hizi (kbps). */
    @Volatile private var bestDownlinkKbps: Long = 0L
    /** Son throughput ornek zamani (ms); ilk tick hiz yerine sadece zaman tohumlar. */
    private var lastThroughputAtMillis: Long = 0L
    /** Kismi oturum hizinin son kayit zamani (ms). */
    private var lastThroughputPersistAtMillis: Long = 0L
    /** Bu baglantida tunnel-verified kaydi atildi mi. */
    private var tunVerifiedRecorded: Boolean = false
    /** Downlink son ilerledigi tikten beri gecen tick sayisi (en fazla 3). */
    private var ticksSinceDownlinkProgress = 0

    /** Art arda saglikli probe sayisi. */
    private var healthyStreak = 0
    private var degradedStreak = 0
    /** Watchdog tick sayaci; her 6 tick'te bir probe zorlanir. */
    private var tickCounter = 0
    /** Son probe hatasi henuz dogrulanmadiysa true. */
    private var lastProbeFailedUnconfirmed = false
    /** Uzun pencere probe hata-orani kapisi. */
    private val probeWindow = VpnProbeWindow()
    /** Art arda buffering tespiti + ayni oturumda rotasyon sayaci. */
    private var throttledStreak = 0
    private var throttleRotations = 0
    private val throttleWindow = VpnThrottleWindow()
    /** Tun downlink'in ilerledigi tick sayisi; dead-data kontrolu icin. */
    private var deadDataDemandTicks = 0
    /** Bu oturumda uygulanan udp/443 (QUIC) engelleme sayisi. */
    private var quicBlockAttempts = 0
    /** Son adaptive QUIC blok-yeniden-uretim zamani (ms); 45sn cooldown icin. */
    @Volatile private var lastAdaptiveSwitchAtMs = 0L

    /** true ise sonraki watchdog tick'i probe'u zorlar ve bayragi tuketir. */
    @Volatile private var resumeProbeRequested = false

    /**
     * Resolved on first use and reused for the rest of this instance.
     */
    private fun resolveDeviceTier(): DeviceTier = deviceTier ?: deps.deviceTier(applicationContext).also {
        deviceTier = it
    }

    /** Records the session's best downlink speed and resets the sampling state. */
    private fun recordSessionThroughput(profile: VpnProfile?) {
        val kbps = bestDownlinkKbps
        bestDownlinkKbps = 0L
        lastThroughputAtMillis = 0L
        // The peak and sample time are reset even when nothing is recorded; peaks below 200 kbps
        // or on only-listed routing are dropped.
        if (profile == null || kbps < 200 || gatesOnProxy(profile)) return
        ConfigHealthReporter.recordThroughput(ConfigIdentity.from(profile), kbps, clock.currentTimeMillis())
    }

    /** Persists the best downlink speed seen so far, at most every 45 s. */
    private fun maybePersistSessionThroughput(nowMillis: Long) {
        val kbps = bestDownlinkKbps
        if (kbps < 200) return
        // Zero means never persisted, so the first call writes at once; after a write at 10_000 ms
        // the next happens no earlier than 55_000 ms.
        if (lastThroughputPersistAtMillis > 0L &&
            nowMillis - lastThroughputPersistAtMillis < 45_000L
        ) return
        lastThroughputPersistAtMillis = nowMillis
        activeProfile?.let { ConfigHealthReporter.recordThroughput(ConfigIdentity.from(it), kbps, nowMillis) }
    }

    /** TUN byte totals from the engine port; null if unavailable. */
    private fun tunSnapshot(): TunInterfaceBytes? =
        runCatching { port.tunnelTotals() }.getOrNull()?.let {
            TunInterfaceBytes(it.downlink, it.uplink)
        }

    /** Byte source for stall detection: proxy stats when only listed sites use the proxy, TUN totals otherwise. */
    private fun gateBytes(proxyUpRead: Long, proxyDownRead: Long): TunInterfaceBytes? {
        val profile = activeProfile
        return if (profile != null && gatesOnProxy(profile)) {
            SiteRulesRouting.proxyGateBytes(proxyUpRead, proxyDownRead, proxyUplinkTotal, proxyDownlinkTotal)
        } else tunSnapshot()
    }

    /** Memoized gate decision; recomputed only for a different profile instance (see [proxyGateCache]). */
    private fun gatesOnProxy(profile: VpnProfile): Boolean {
        val cached = proxyGateCache
        // Identity, not equality, is compared; an equal but new profile instance is recomputed and
        // replaces the single cached entry.
        if (cached != null && cached.first === profile) return cached.second
        val onProxy = SiteRulesRouting.effectiveMode(profile) == SiteRulesMode.OnlyListed
        proxyGateCache = profile to onProxy
        return onProxy
    }

    /**
     * One watchdog pass; every path either reschedules, posts a dead/lost/degraded/throttled
     * callback, or returns because the generation changed, so a stale loop stops on its own.
     */
    private fun watchdogTick(myGeneration: Int) {
        if (generation != myGeneration) return
        // A reachable port with a stopped engine means the connection died; an unreachable port
        // means the engine itself was lost.
        if (!engine.isRunning) {
            if (port.isReachable()) {
                mainHandler.post {
                    onConnectionDead(myGeneration, "engine_died")
                }
            } else {
                mainHandler.post {
                    onEngineLost()
                }
            }
            return
        }

        tickCounter++

        val proxyUpRead = engine.queryStats("proxy", "uplink")
        val proxyDownRead = engine.queryStats("proxy", "downlink")
        proxyUplinkTotal = ProxyStatTotals.accumulate(proxyUplinkTotal, proxyUpRead)
        proxyDownlinkTotal = ProxyStatTotals.accumulate(proxyDownlinkTotal, proxyDownRead)
        val activeProfileForGate = activeProfile
        val onProxy = activeProfileForGate?.let { gatesOnProxy(it) } ?: false
        val snapshot = gateBytes(proxyUpRead, proxyDownRead)
        // Snapshot yoksa kumulatif proxy toplamlarina dusulur.
        val tUp = snapshot?.txBytes ?: proxyUplinkTotal
        val tDown = snapshot?.rxBytes ?: proxyDownlinkTotal
        val now = clock.currentTimeMillis()

        // Hiz ornegi; sayac geri donduyse toplamin kendisi delta sayilir.
        var currentKbps = -1L
        // The first tick only seeds the time; currentKbps stays -1, which later keeps the throttle
        // check from running on that tick.
        if (lastThroughputAtMillis > 0L) {
            // A counter that went backwards is treated as restarted, so the new total is the
            // delta: last 10_000, now 3_000 gives 3_000.
            val deltaBytes = if (tDown >= lastTunDownlink) tDown - lastTunDownlink else tDown
            currentKbps = VpnThroughputMeter.sampleKbps(deltaBytes, now - lastThroughputAtMillis)
            if (currentKbps > bestDownlinkKbps) bestDownlinkKbps = currentKbps
        }
        lastThroughputAtMillis = now
        if (!onProxy) {
            maybePersistSessionThroughput(now)
        }

        // progressed needs at least 4096 new bytes, while tDownProgressed counts any growth; 1 to
        // 4095 bytes resets the stall streak but is not treated as real downlink progress.
        val progressedThisTick = VpnDownlinkGate.progressed(tDown, lastTunDownlink, 4096L)
        val tDownProgressed = tDown > lastTunDownlink
        // Recorded once per connection and only from a real TUN or proxy-gate snapshot, never from
        // the cumulative fallback.
        if (snapshot != null && progressedThisTick && !tunVerifiedRecorded) {
            val activeProfileHere = activeProfile
            if (activeProfileHere != null) {
                tunVerifiedRecorded = true
                ConfigHealthReporter.recordTunnelVerified(ConfigIdentity.from(activeProfileHere), now)
            }
        }
        // Capped at 3, so 3 means three or more ticks without progress.
        ticksSinceDownlinkProgress =
            if (progressedThisTick) 0 else minOf(ticksSinceDownlinkProgress + 1, 3)

        // Uplink ilerleyip downlink durmussa stall sayaci artar.
        val upProgressed = tUp > lastTunUplink
        lastUplink = proxyUpRead; lastDownlink = proxyDownRead
        // When neither direction moved, the streak is left unchanged rather than reset.
        if (upProgressed && !tDownProgressed) {
            tunStallStreak++
        } else if (tDownProgressed) {
            tunStallStreak = 0
        }
        // Baselines are updated before any probe, so the early returns below never compare against
        // stale totals.
        lastTunUplink = tUp; lastTunDownlink = tDown

        var probedThisTick = false
        if (tunStallStreak >= 3) {
            val stallDelays = runQuorumProbe()
            // runQuorumProbe blocks, so the generation is checked again afterwards; a newer
            // session owns the watchdog and this one returns without rescheduling.
            if (generation != myGeneration) return
            probedThisTick = true
            if (VpnProbeQuorum.majorityUnreachable(stallDelays, 30_000L)) {
                val linkUp = localLinkReachable()
                if (generation != myGeneration) return
                if (!linkUp) {
                    mainHandler.post { onLocalLinkDown(myGeneration) }
                    return
                }
                probeFailStreak++
                probeWindow.record(true)
                // The first quorum failure stays unconfirmed and is retried fast; a second
                // consecutive failure, or the long window tripping at 3, declares the tunnel dead.
                val uplinkOnly = probeFailStreak == 1
                lastProbeFailedUnconfirmed = uplinkOnly
                if (probeFailStreak < 2 && !probeWindow.failureRatioTripped(3)) {
                    rescheduleWatchdog(myGeneration, degradedOrDead = true, confirmFast = uplinkOnly)
                    return
                }
                mainHandler.post { onConnectionDead(myGeneration, "no_tun_downlink") }
                return
            }
            // Quorum yanit veriyor: stall sahte, sayaclari sifirla.
            tunStallStreak = 0
            probeFailStreak = 0
            probeWindow.record(false)
            lastProbeFailedUnconfirmed = false
            markEgressVerifiedFromProbe(myGeneration, stallDelays)
        }

        val doResume = resumeProbeRequested
        resumeProbeRequested = false
        // Every 6th tick, or a pending resume request, forces a probe even while traffic flows.
        val forceProbe = tickCounter % 6 == 0 || doResume
        val suspectedStall = VpnDownlinkGate.suspectedStall(bestDownlinkKbps, progressedThisTick, 200L)
        val suspected = VpnThrottleGate.recentStall(suspectedStall, ticksSinceDownlinkProgress, 2)

        // Throttle handling needs a snapshot, full-tunnel routing, active use and a speed sample
        // from this tick.
        if (snapshot != null && !onProxy && VpnThrottleGate.activeUse(upProgressed, suspected) &&
            currentKbps >= 0L && maybeHandleThrottle(myGeneration, currentKbps)
        ) return

        if (snapshot != null && !onProxy) {
            if (tDownProgressed) {
                deadDataDemandTicks++
            }
            if (maybeHandleDeadData(myGeneration)) return
        }
        if (!onProxy) {
            maybePublishFasterServerHint(myGeneration)
        }

        // Real downlink progress counts as healthy without probing, unless this is a forced probe
        // tick.
        if (progressedThisTick && !forceProbe) {
            probeFailStreak = 0
            probeWindow.record(false)
            idleTicks = 0
            degradedStreak = 0
            healthyStreak++
            lastProbeFailedUnconfirmed = false
            rescheduleWatchdog(myGeneration, degradedOrDead = false)
            return
        }

        // Idle ticks probe only on every 4th idle tick; upload or a suspected stall probes at once
        // and resets the idle count.
        val shouldProbe = when {
            forceProbe -> true
            upProgressed -> { idleTicks = 0; true }
            suspectedStall -> { idleTicks = 0; true }
            else -> {
                idleTicks++
                idleTicks % 4 == 0
            }
        }

        // A stall quorum already ran this tick, so a second probe is skipped.
        if (shouldProbe && !probedThisTick) {
            val delays = runQuorumProbe()
            if (generation != myGeneration) return

            val majorityDead = VpnProbeQuorum.majorityUnreachable(delays, 30_000L)
            if (majorityDead) {
                val linkUp = localLinkReachable()
                if (generation != myGeneration) return
                if (!linkUp) {
                    mainHandler.post { onLocalLinkDown(myGeneration) }
                    return
                }
                probeFailStreak++
                probeWindow.record(true)
                val uplinkOnly = probeFailStreak == 1
                lastProbeFailedUnconfirmed = uplinkOnly
                if (probeFailStreak < 2 && !probeWindow.failureRatioTripped(3)) {
                    rescheduleWatchdog(myGeneration, degradedOrDead = true, confirmFast = uplinkOnly)
                    return
                }
                mainHandler.post { onConnectionDead(myGeneration, "no_traffic") }
                return
            }

            probeFailStreak = 0
            probeWindow.record(false)
            lastProbeFailedUnconfirmed = false
            markEgressVerifiedFromProbe(myGeneration, delays)

            val bestDelay = VpnProbeQuorum.bestDelay(delays, 30_000L)
            if (bestDelay in 1L..30_000L) {
                // Generation kontrolu, eski profilin gecikmesinin yeni oturuma yazilmasini onler.
                val probedProfile = activeProfile
                if (probedProfile != null) {
                    // The generation is checked again when the post runs, since it can change
                    // between posting and running.
                    mainHandler.post {
                        if (generation == myGeneration) {
                            VeldarioVpnStatusStore.updateProxyDelay(probedProfile, bestDelay)
                        }
                    }
                }
            }
            val hName = activeProfile?.route?.transport
            // Xdrive transports are allowed up to 30 s before counting as degraded; others only
            // 2.5 s.
            val healthyCap = if (XdriveTransport.isXdrive(hName)) 30_000L else 2_500L
            when (VpnHealthGrader.classify(bestDelay, healthyCap, 30_000L)) {
                VpnHealthBand.HEALTHY -> {
                    degradedStreak = 0
                    healthyStreak++
                    idleTicks = 0
                    rescheduleWatchdog(myGeneration, degradedOrDead = false)
                }
                VpnHealthBand.DEGRADED -> {
                    degradedStreak++
                    healthyStreak = 0
                    val hasSiblingForDegrade = nextUntriedRecoveryCandidate() != null
                    // Degraded fails over only after 3 consecutive degraded probes and only if an
                    // untried sibling exists; otherwise it keeps watching.
                    if (VpnHealthGrader.shouldFailOverOnDegraded(degradedStreak, 3, hasSiblingForDegrade)) {
                        mainHandler.post { onConfigDegraded(myGeneration) }
                    } else {
                        rescheduleWatchdog(myGeneration, degradedOrDead = true)
                    }
                }
                // A DEAD band here comes from a quorum that was not majority-unreachable, so it
                // counts as a failure and is confirmed fast instead of being declared dead.
                VpnHealthBand.DEAD -> {
                    probeFailStreak++
                    lastProbeFailedUnconfirmed = true
                    rescheduleWatchdog(myGeneration, degradedOrDead = true, confirmFast = true)
                }
            }
        } else {
            rescheduleWatchdog(myGeneration, degradedOrDead = false)
        }
    }

    /** Detects buffering (speed far below the session peak) and reacts by blocking QUIC
     * or rotating to an untried sibling config; returns true when it acted. */
    private fun maybeHandleThrottle(myGeneration: Int, currentKbps: Long): Boolean {
        val throttledSample = VpnThrottleGate.belowRatio(currentKbps, bestDownlinkKbps, 25, 2_000L)
        throttledStreak = if (throttledSample) throttledStreak + 1 else 0
        val useHigh = throttleWindow.record(throttledSample)
        // Acting needs the window verdict, three consecutive throttled samples, and fewer than 2
        // rotations this session.
        if (!useHigh || throttledStreak < 3 || throttleRotations >= 2) return false

        // The QUIC block is tried at most once per session and at least 45 s after the last
        // adaptive switch.
        val quicAction = VpnAdaptiveQuicGate.decide(adaptiveQuicEnabled, quicMode, true, forceBlockQuicThisSession, quicBlockAttempts, 1, clock.currentTimeMillis() - lastAdaptiveSwitchAtMs, 45_000L)
        if (quicAction == AdaptiveQuicAction.BLOCK_QUIC_REGEN) {
            quicBlockAttempts++
            lastAdaptiveSwitchAtMs = clock.currentTimeMillis()
            throttledStreak = 0
            throttleWindow.reset()
            Log.w("VeldarioVpn", "buffering detected; blocking udp/443 (QUIC) for this session and regenerating")
            forceBlockQuicForSession()
            return true
        }
        // Any action other than NONE or a QUIC block falls through to rotating to a sibling.
        if (quicAction == AdaptiveQuicAction.NONE) return false

        // Farkli transport ailesinden, henuz denenmemis bir kardes profile gec.
        val activeProfile = activeProfile ?: return false
        val currentFamily = VpnFailoverPlanner.transportFamily(ConfigIdentity.serialName(activeProfile.protocol), activeProfile.route.transport)
        // Siblings already tried, keyed by their runtime candidate key, are excluded.
        val siblings = eligibleRecoveryProfiles().filter { !triedIds.contains(FinalMaskPolicy.runtimeCandidateKey(it)) }
        val next = VpnFailoverPlanner.nextPreferringDifferentTransport(currentFamily, siblings) {
            VpnFailoverPlanner.transportFamily(ConfigIdentity.serialName(it.protocol), it.route.transport)
        } ?: return false
        // The rotation is counted before posting, so the cap holds even if the callback is dropped
        // for a stale generation.
        throttleRotations++
        throttledStreak = 0
        throttleWindow.reset()
        mainHandler.post { onConfigThrottled(myGeneration, next) }
        return true
    }

    companion object {
        /** Uygulama on plandayken true; arka planda ping probe seyreltilir. */
        @Volatile private var appForeground = true
    }

}
