package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.data.VpnPlanSnapshot
import com.veldario.vpn.core.data.VpnPlanStore
import com.veldario.vpn.core.data.activeProfileOrFirst
import com.veldario.vpn.core.engine.EngineEvent
import com.veldario.vpn.core.engine.EngineNetwork
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.telemetry.DiagnosticRouteDetail
import com.veldario.vpn.core.telemetry.EntryReach
import com.veldario.vpn.core.telemetry.EntryStage
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.core.vpn.AdaptiveQuicAction
import com.veldario.vpn.core.vpn.BestLocationStore
import com.veldario.vpn.core.vpn.ConnectFailure
import com.veldario.vpn.core.vpn.ConnectFailureClassifier
import com.veldario.vpn.core.vpn.ConnectFailureKind
import com.veldario.vpn.core.vpn.ConnectFailureLog
import com.veldario.vpn.core.vpn.DeviceTier
import com.veldario.vpn.core.vpn.ExitIpMemory
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.LocalLinkReachability
import com.veldario.vpn.core.vpn.NetworkFlagStore
import com.veldario.vpn.core.vpn.NetworkHandoverPolicy
import com.veldario.vpn.core.vpn.ProxyStatTotals
import com.veldario.vpn.core.vpn.RouteCheckBoard
import com.veldario.vpn.core.vpn.RouteCheckBoard.Verdict
import com.veldario.vpn.core.vpn.RouteCheckOutcome
import com.veldario.vpn.core.vpn.RouteSentinel
import com.veldario.vpn.core.vpn.SiteRulesRouting
import com.veldario.vpn.core.vpn.StuckConfigCheck
import com.veldario.vpn.core.vpn.TunInterfaceBytes
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.VerifiedEgress
import com.veldario.vpn.core.vpn.VpnAdaptiveQuicGate
import com.veldario.vpn.core.vpn.VpnConnectArbiter
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.core.vpn.VpnDownlinkGate
import com.veldario.vpn.core.vpn.VpnEgressVerifier
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnFailoverPlanner
import com.veldario.vpn.core.vpn.VpnFasterServerNudgeGate
import com.veldario.vpn.core.vpn.VpnHealthBand
import com.veldario.vpn.core.vpn.VpnHealthCadence
import com.veldario.vpn.core.vpn.VpnHealthGrader
import com.veldario.vpn.core.vpn.VpnLocalProxy
import com.veldario.vpn.core.vpn.VpnProbeQuorum
import com.veldario.vpn.core.vpn.VpnProbeWindow
import com.veldario.vpn.core.vpn.VpnProfileHandoff
import com.veldario.vpn.core.vpn.VpnReconnectPolicy
import com.veldario.vpn.core.vpn.VpnRecoveryCandidate
import com.veldario.vpn.core.vpn.VpnStartOptions
import com.veldario.vpn.core.vpn.VpnStartResult
import com.veldario.vpn.core.vpn.VpnThrottleGate
import com.veldario.vpn.core.vpn.VpnThrottleWindow
import com.veldario.vpn.core.vpn.VpnThroughputFloorGate
import com.veldario.vpn.core.vpn.VpnThroughputMeter
import com.veldario.vpn.core.vpn.VpnUnderlyingNetworkPolicy
import com.veldario.vpn.core.vpn.VpnUserFacingError
import com.veldario.vpn.core.vpn.XdriveTransport
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.NetworkInfo
import com.veldario.vpn.ui.connection.QuickAccessCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Gets its executors, clock, handler and engine port from deps rather than creating them here.
 */
class DesktopVpnService internal constructor(
    context: Context,
    val appPreferences: LocalAppPreferences,
    private val allowLanSetting: StateFlow<Boolean>,
    private val deps: DesktopVpnDeps,
) : DesktopVpnSupervisorHost.Lifecycle {

    private val applicationContext: Context = context.applicationContext
    private val port: DesktopEnginePort = deps.port

    /**
     * Resolved once at construction; a later change to port.tunnel is not picked up here.
     */
    private val engine: VpnEngine = port.tunnel

    /**
     * Readable from outside, but only this class can replace it.
     */
    var activeProfile: VpnProfile? = null
        private set

    /**
     * The profile and its result are published as one Pair reference, so a reader never sees one
     * profile with another profile's result.
     */
    @Volatile private var proxyGateCache: Pair<VpnProfile, Boolean>? = null


    private var connectStartedAtMillis: Long = 0L

    private val clock: ServiceClock = deps.clock
    private val engineWorker: ExecutorService = deps.engineWorker
    private val probeExecutor: ExecutorService = deps.probeExecutor
    private val watchdogExecutor: ScheduledExecutorService = deps.watchdogExecutor
    private val pingExecutor: ScheduledExecutorService = deps.pingExecutor
    val mainHandler: ServiceHandler = deps.mainHandler

    @Volatile private var generation: Int = 0

    // Owner id of the alarm-driven work burst in flight; 0 when none is running.
    private var alarmWorkOwner: Long = 0L
    /**
     * Derived rather than stored, so it cannot disagree with the owner id.
     */
    private val alarmWorkInFlight: Boolean get() = alarmWorkOwner != 0L

    // Source of the owner ids handed out by [beginAlarmWork].
    private var alarmWorkSeq: Long = 0L

    /**
     * Each call issues a fresh id and takes ownership, even if a burst is already in flight. The
     * sequence is bumped before it is stored, so the first id is 1 and 0 stays free to mean
     * "none".
     */
    private fun beginAlarmWork(): Long {
        alarmWorkSeq++
        alarmWorkOwner = alarmWorkSeq
        return alarmWorkSeq
    }

    // Releases the burst only if [owner] still holds it.
    private fun endAlarmWork(owner: Long) {
        // A burst that a newer call superseded holds a stale id and returns here. A late finisher
        // cannot clear a newer burst's ownership.
        if (alarmWorkOwner != owner) return
        alarmWorkOwner = 0L
    }

    @Volatile private var planProfiles: List<VpnProfile> = emptyList()
    /**
     * Concurrent key set: iterating while other threads add or remove does not throw
     * ConcurrentModificationException, but it may miss changes made during the walk.
     */
    private val triedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var reconnectRound: Int = 0

    @Volatile var userWantsConnection: Boolean = false

    private var selectedSubscriptionId: String = ""
    private var selectedServiceGroupId: String = ""
    private var awaitingRetry: Boolean = false

    private var waitingProfile: VpnProfile? = null

    private var roundCandidateFilter: Set<String>? = null
    private var roundCandidateScope: Set<String>? = null

    /**
     * These limits are literals, not ROUTE_CHECK_CAP_MS, so changing that constant does not change
     * this board. The 8_000 here only happens to match it.
     */
    private val routeChecks = RouteCheckBoard(8_000L, 20_000L)

    private val routeCheckProfiles = HashMap<String, VpnProfile>()

    private var routeCheckEpoch = 0

    private var routeCheckFence = 0L

    private var pendingRound: PendingRound? = null

    private val roundCheckToken = Any()

    private val routeCheckSettleToken = Any()

    private var routeCheckSettleSince = -1L

    // ── dial validation + recovery window ─────────────────────────────
    private var dialAwaitingValidation = false

    private var dialEngineStarted = false
    private var dialValidated = false

    private var dialCheckFailedAtStart = false

    private var sameRouteRetries = 0

    private var localStartRetries = 0

    private var lastNetworkChangeAtElapsedMs = -1L

    private var pickFailedAtElapsedMs = -1L

    private var pickLastDialAtElapsedMs = -1L

    private var roundByEscapeHatch = false

    private var lastRoundCheckOnly = false

    private var lastScreenPullAtMs = -1L

    private var lastNetworkRetryAtMs = -1L

    // Deadline (elapsed ms) of the parked network retry; MAX_VALUE when nothing is parked.
    private var pendingRetryAtElapsedMs = Long.MAX_VALUE

    private var networkChangedDuringWait = false

    /**
     * Starting at minus 30_000 means that at elapsed time 0 the gap since the "last" redial
     * already equals NETWORK_REDIAL_MIN_INTERVAL_MS (30_000).
     */
    private var lastRedialAtElapsedMs = -30_000L
    private var recentRedialsAtMs: List<Long> = emptyList()

    private var offlineRecheckRound = 0

    private var selectedLocationLabel: String = ""

    @Volatile var killSwitchEnabled: Boolean = false

    /**
     * Built on first access, not during construction. The default lazy mode is synchronized, so
     * concurrent first reads still get one store.
     */
    private val planStore: VpnPlanStore by lazy { deps.planStore() }

    // Cached QUIC policy; "auto" by default.
    @Volatile private var quicMode: String = "auto"

    @Volatile private var forceBlockQuicThisSession: Boolean = false

    private var quicBlockAttempts = 0

    @Volatile private var adaptiveQuicEnabled: Boolean = false

    @Volatile var automaticSwitchEnabled: Boolean = false

    /**
     * With SupervisorJob, one failing preference coroutine does not cancel the scope or its
     * sibling jobs.
     */
    private val preferenceScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + deps.preferenceDispatcher)

    private var killSwitchHeld = false

    private var lastWorkingProfile: VpnProfile? = null

    @Volatile private var pingProbeTask: ScheduledFuture<*>? = null
    private var pingProbeTicks = 0

    private var deviceTier: DeviceTier? = null

    @Volatile private var watchdogTask: ScheduledFuture<*>? = null
    private var lastUplink: Long = 0L
    private var lastDownlink: Long = 0L
    private var lastTunUplink: Long = 0L
    private var lastTunDownlink: Long = 0L
    private var proxyUplinkTotal: Long = 0L
    private var proxyDownlinkTotal: Long = 0L

    @Volatile private var bestDownlinkKbps: Long = 0L
    private var lastThroughputAtMillis: Long = 0L

    private var lastThroughputPersistAtMillis: Long = 0L

    private var tunVerifiedRecorded = false

    @Volatile private var flagPassRecorded: Boolean = false

    private var ticksSinceDownlinkProgress: Int = 3

    private var watchdogStartedAtMillis: Long = 0L

    private var healthyStreak: Int = 0

    private var degradedStreak: Int = 0

    private var tickCounter: Int = 0

    private var probeFailStreak: Int = 0

    private var lastProbeFailedUnconfirmed: Boolean = false

    private var throttledStreak = 0

    private var throttleRotations = 0

    private var deadDataDemandTicks = 0

    /**
     * Six samples. The trip level (4) sits well above the clear level (1), so a window between
     * them stays in its current state.
     */
    private val throttleWindow = VpnThrottleWindow(
        THROTTLE_WINDOW_SIZE,
        THROTTLE_WINDOW_TRIP_HIGH,
        THROTTLE_WINDOW_CLEAR_LOW,
    )

    @Volatile private var egressVerifiedThisSession: Boolean = false

    @Volatile private var exitIpCheckStarted: Boolean = false

    private var tunStallStreak: Int = 0

    private var idleTicks: Int = 0

    /**
     * With PROBE_WINDOW_FAIL_MIN at 3, that threshold is a majority of these 5 slots.
     */
    private val probeWindow = VpnProbeWindow(PROBE_WINDOW_SIZE)

    @Volatile private var lastAdaptiveSwitchAtMs: Long = 0L
    private var lastFasterHintAtMs: Long = 0L

    private var routesWarmed = false

    private var engineSubscription: AutoCloseable? = null

    private val networkTracker = EngineNetworkTracker()

    private var hasNetwork = true
    private var pausedForOffline = false

    private val failureLog = ConnectFailureLog()

    private var activeUnderlyingHandle: Long? = null

    private var pendingNetworkLossPause: Runnable? = null

    private var destroyed = false
    private var selfCheckLogged = false

    private val reconnectWakeToken = Any()
    private val redialWakeToken = Any()

    private var waitNotice: Copy? = null

    private var engineLost = false
    private var pausedForEngine = false
    private var planValidatedOnce = false

    private val engineWaitToken = Any()

    /**
     * Heartbeats every 10 s, with 30 s of tolerance on top of that interval.
     */
    private val sleepDetector = SleepResumeDetector(SLEEP_HEARTBEAT_MS, SLEEP_GAP_TOLERANCE_MS)
    private val sleepHeartbeatToken = Any()
    private var sleepWatchRunning = false

    @Volatile private var resumeProbeRequested: Boolean = false

    @Volatile var language: AppLanguage = AppLanguage.Fa

    private var connectionLostNotified = false
    private var waitNoticeNotified = false

    /** Hands engine events over to the main handler. */
    private val engineListener: (EngineEvent) -> Unit = { event ->
        mainHandler.post { onEngineEvent(event) }
    }

    internal fun start() {
        // Preference changes arrive on preferenceScope, but the work is posted to mainHandler so
        // that service state is changed only on the service thread. destroyed and
        // userWantsConnection are checked when the post runs, not when the value changes.
        preferenceScope.launch {
            appPreferences.automaticSwitchEnabled
                .distinctUntilChanged()
                .collect { enabled ->
                    if (enabled) {
                        mainHandler.post {
                            if (!destroyed && userWantsConnection) checkPlanRoutes()
                        }
                    }
                }
        }
        preferenceScope.launch {
            appPreferences.vpnKillSwitchEnabled
                .distinctUntilChanged()
                .collect {
                    mainHandler.post {
                        if (!destroyed && userWantsConnection) refreshKillSwitchPreference()
                    }
                }
        }
        preferenceScope.launch {
            appPreferences.appLanguageTag
                .distinctUntilChanged()
                .collect {
                    mainHandler.post {
                        if (!destroyed && userWantsConnection) persistPlanOffMain()
                    }
                }
        }
        preferenceScope.launch { appPreferences.automaticSwitchEnabled.collect(AutomaticSwitchCollector(this@DesktopVpnService)) }
        preferenceScope.launch { appPreferences.vpnKillSwitchEnabled.collect(KillSwitchCollector(this@DesktopVpnService)) }
        preferenceScope.launch { appPreferences.appLanguageTag.filterNotNull().collect(LanguageCollector(this@DesktopVpnService)) }
        // If subscribing fails, the service keeps running without engine events and
        // engineSubscription stays null.
        engineSubscription = runCatching {
            port.subscribe(engineListener)
        }.onFailure {
            Log.w("VeldarioVpn", "engine events unavailable: ${it.javaClass.simpleName}")
        }.getOrNull()
        mainHandler.post {
            if (!destroyed && port.eventsAttached()) {
                onEngineAttached()
            }
        }
        // A rejected execute is ignored, so start does not throw once the worker is shut down.
        runCatching {
            engineWorker.execute { reconcileEngine() }
        }
    }

    override fun connect(launchId: String) {
        // If the post is rejected, the handoff is discarded so it is not left waiting for a
        // consumer.
        if (!mainHandler.post { handleConnect(launchId) }) {
            VpnProfileHandoff.discard(launchId)
        }
    }

    override fun disconnect() {
        mainHandler.post(::handleDisconnect)
    }

    override fun resumeOnStart(): Boolean {
        if (mainHandler.isServiceThread()) {
            // Уже на service-потоке: ожидание собственного post дедлочило бы поток — делаем inline.
            return !destroyed && resumeFromStore("resume_on_start")
        }
        val resumed = CompletableFuture<Boolean>()
        val posted = mainHandler.post {
            val result = runCatching { !destroyed && resumeFromStore("resume_on_start") }
            resumed.complete(result.getOrDefault(false))
        }
        if (!posted) return false
        // A timeout, interruption or failed resume all count as not resumed.
        return runCatching { resumed.get(RESUME_WAIT_MS, TimeUnit.MILLISECONDS) }.getOrDefault(false)
    }

    /**
     * On the service thread this runs inline and returns at once, without waiting for the worker
     * or quitting the handler. From any other thread it waits up to 8 s for the posted shutdown,
     * then up to 8 s more for the worker, then quits the handler, so it can take about 16 s.
     */
    override fun shutdown() {
        if (mainHandler.isServiceThread()) {
            shutdownOnServiceThread()
            return
        }
        val done = CompletableFuture<Unit>()
        val posted = mainHandler.post {
            runCatching { shutdownOnServiceThread() }
            done.complete(Unit)
        }
        if (posted) {
            runCatching { done.get(SHUTDOWN_WAIT_MS, TimeUnit.MILLISECONDS) }
        }
        runCatching {
            engineWorker.awaitTermination(SHUTDOWN_WAIT_MS, TimeUnit.MILLISECONDS)
        }
        mainHandler.quit()
    }

    /**
     * The handoff is consumed before the destroyed check, so it is taken even when the service is
     * already destroyed.
     */
    private fun handleConnect(launchId: String) {
        val plan = VpnProfileHandoff.consumePlan(launchId)
        if (destroyed) return
        connectPlan(plan)
    }

    /**
     * Старт плана. Пустой или отсутствующий plan — попытка возобновить сохранённый план.
     * При живой связке план переключается без полного перезапуска; иначе — новый старт
     * с новым generation.
     */
    private fun connectPlan(plan: List<VpnProfile>?) {
        // An empty plan is handled the same as a missing one.
        if (plan.isNullOrEmpty()) {
            // Нет handoff — пробуем возобновить сохранённый план.
            if (resumeFromStore("resume_after_kill")) return
            Log.w("VeldarioVpn", "VPN launch plan handoff was missing")
            VeldarioVpnStatusStore.failed(null, "VPN launch profile handoff was missing")
            return
        }
        deps.initReporters(applicationContext)
        ensureNetworkMonitor()

        // Switching a live engine keeps the current generation and failure log and relaunches
        // quietly with fresh = false. Only a cold start bumps generation and arms the 4 s retry.
        val engineLiveNow = userWantsConnection && activeProfile != null && engine.isRunning()
        if (engineLiveNow) {
            forceBlockQuicThisSession = false
            quicBlockAttempts = 0
            lastAdaptiveSwitchAtMs = 0L
            planProfiles = plan
            selectedSubscriptionId = plan.first().subscriptionId
            selectedServiceGroupId = plan.first().serviceGroupId
            selectedLocationLabel = plan.first().label
            resetRecoveryState()
            startSleepWatch()
            installKillSwitchBlackhole()
            launchProfile(plan.first(), fresh = false, reason = "user_switch", quiet = true)
            checkPlanRoutes()
            return
        }
        failureLog.clear()
        forceBlockQuicThisSession = false
        quicBlockAttempts = 0
        lastAdaptiveSwitchAtMs = 0L
        userWantsConnection = true
        planValidatedOnce = false
        planProfiles = plan
        selectedSubscriptionId = plan.first().subscriptionId
        selectedServiceGroupId = plan.first().serviceGroupId
        selectedLocationLabel = plan.first().label
        resetRecoveryState()
        startSleepWatch()
        // Bumping generation makes worker saves and delayed launches from earlier starts see a
        // mismatch and do nothing.
        generation++
        val launchGeneration = generation
        val connectSnapshot = planSnapshot()
        engineWorker.execute {
            // Поздняя запись старого старта не должна перезаписать более новый snapshot.
            if (generation == launchGeneration && userWantsConnection) {
                runCatching { planStore.save(connectSnapshot) }
            }
        }
        // Kill-switch обновляется до первого launchProfile; запуск — в колбэке.
        refreshKillSwitchPreference {
            if (userWantsConnection && generation == launchGeneration) {
                launchProfile(plan.first(), fresh = true)
                checkPlanRoutes()
            }
        }
        // Повторный запуск через 4 с, если за это время план не сменился.
        mainHandler.postDelayed({
            if (userWantsConnection && generation == launchGeneration) {
                launchProfile(plan.first(), fresh = true)
                checkPlanRoutes()
            }
        }, CONNECT_PREF_LOAD_FALLBACK_MS)
    }

    private fun resumeFromStore(reason: String): Boolean {
        // An unreadable store counts as having no snapshot.
        val snapshot = runCatching { planStore.load() }.getOrNull() ?: return false
        if (!snapshot.userWantsConnection || snapshot.profiles.isEmpty()) return false
        val resumeProfile = activeProfileOrFirst(snapshot) ?: return false
        deps.initReporters(applicationContext)
        ensureNetworkMonitor()
        // Kill-switch обновляется до запуска профиля.
        refreshKillSwitchPreference()
        userWantsConnection = true
        startSleepWatch()
        planValidatedOnce = false
        planProfiles = snapshot.profiles
        selectedSubscriptionId = snapshot.profiles.first().subscriptionId
        selectedServiceGroupId = snapshot.profiles.first().serviceGroupId
        selectedLocationLabel = snapshot.selectedLocationLabel
        // maxOf keeps generation from moving backwards, so a smaller stored value cannot make
        // earlier queued saves or delayed launches match again.
        generation = maxOf(generation, snapshot.generation)
        resetRecoveryState()
        // A negative stored round is treated as 0, which means a direct launch.
        reconnectRound = snapshot.reconnectRound.coerceAtLeast(0)
        // With a retry round in progress, this continues that round instead of dialing the profile
        // directly.
        if (reconnectRound > 0) {
            waitingProfile = resumeProfile
            pickLastDialAtElapsedMs = clock.elapsedRealtime()
            startRetryRound(reason)
        } else {
            launchProfile(resumeProfile, fresh = false, reason = reason)
            checkPlanRoutes()
        }
        return true
    }

    /**
     * Сохраняет план на engine worker; запись, устаревшая по generation
     * или после отказа от подключения, отбрасывается.
     */
    private fun persistPlanOffMain() {
        val snapshot = planSnapshot()
        val snapshotGeneration = generation
        // If the worker rejects the task, the save is skipped silently.
        runCatching {
            engineWorker.execute {
                if (generation == snapshotGeneration && userWantsConnection) {
                    runCatching { planStore.save(snapshot) }
                }
            }
        }
    }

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
                killSwitchEnabled = runCatching { runBlocking { VpnKillSwitchTimeout(this@DesktopVpnService)() } }
                    .getOrNull() ?: killSwitchEnabled
                quicMode = runCatching { runBlocking { QuicModeTimeout(this@DesktopVpnService)() } }
                    .getOrNull() ?: quicMode
                adaptiveQuicEnabled = runCatching { runBlocking { AdaptiveQuicBufferingTimeout(this@DesktopVpnService)() } }
                    .getOrNull() ?: adaptiveQuicEnabled
                automaticSwitchEnabled = runCatching { runBlocking { AutomaticSwitchEnabledCheck(this@DesktopVpnService)() } }
                    .getOrNull() ?: automaticSwitchEnabled
            } finally {
                // The callback always runs, even if a read throws.
                if (onComplete != null) {
                    mainHandler.post { onComplete() }
                }
            }
        }
    }

    /** Reads the kill-switch setting as the preference flow first gives it. */
    internal suspend fun probeKillSwitchPreference(): Boolean = appPreferences.vpnKillSwitchEnabled.first()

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
            fresh -> VeldarioVpnStatusStore.connecting(profile, routeAttempt, routeTotal, reason = connectMaskNote)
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
        val options = VpnStartOptions(killSwitch = killSwitchEnabled, allowLan = allowLan())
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
                baseMs = if (profile.iranSmartRouting && !routesWarmed) SMART_ROUTING_WARMUP_PROBE_TIMEOUT_MS else VALIDATION_PROBE_TIMEOUT_MS,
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
        if (delayMs in 1..VALIDATION_MAX_DELAY_MS) {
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
                latencyMs = delayMs,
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
            if (!isPhysicallyOffline()) NetworkFlagStore.strike(applicationContext, profile.route, "validation", now = clock.currentTimeMillis())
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
            while (attempt < EGRESS_PROOF_ATTEMPTS) {
                val url = if (attempt % 2 == 0) {
                    "https://www.gstatic.com/generate_204"
                } else {
                    "https://cp.cloudflare.com/generate_204"
                }
                // A throwing measure counts as a failed attempt (-1) instead of ending the loop.
                delayMs = runCatching { engine.measureDelay(url) }.getOrDefault(-1L)
                if (delayMs in 1..VALIDATION_MAX_DELAY_MS) break
                if (attempt < 2) {
                    runCatching { Thread.sleep(EGRESS_PROOF_RETRY_MS) }
                }
                attempt += 1
            }
            val tunnelWorks = delayMs in 1..VALIDATION_MAX_DELAY_MS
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
                runCatching { runBlocking { readLastExitIpsWithTimeout(this@DesktopVpnService) } }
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
                    saveExitIp(this@DesktopVpnService, location, found)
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
                runBlocking { MediaPrewarmEnabledCheck(this@DesktopVpnService)() }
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
                lastResort = isLastResortRoute(profile),
            )
        }
        // With no explicit selection, the active profile's subscription and group scope the pick.
        // If both are blank, the empty string is passed through.
        val selectedId = selectedSubscriptionId.ifBlank { activeProfile?.subscriptionId.orEmpty() }
        val groupId = selectedServiceGroupId.ifBlank { activeProfile?.serviceGroupId.orEmpty() }
        val next = VpnReconnectPolicy.nextCandidate(
            selectedSubscriptionId = selectedId,
            candidates = candidates,
            triedCandidateIds = triedIds,
            automaticSwitchEnabled = automaticSwitchEnabled,
            selectedServiceGroupId = groupId,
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
                lastResort = isLastResortRoute(profile),
            ),
            selectedSubscriptionId = selectedSubscriptionId,
            selectedServiceGroupId = selectedServiceGroupId,
            automaticSwitchEnabled = automaticSwitchEnabled,
            hardFailure = hardFailure,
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
        launchProfile(fallback, fresh = false, reason = "automatic_switch_disabled")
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
        val isPick = deadProfile.subscriptionId == selectedSubscriptionId
        if (hardFailure && isPick && allowRetry) {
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
                        launchProfile(deadProfile, fresh = false, reason = reason)
                    }
                }, SAME_ROUTE_RETRY_DELAY_MS)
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
        val now = clock.elapsedRealtime()
        // A non-pick route failed and the pick has not failed within the last two minutes:
        // the pick's routes go back into the budget.
        if (hardFailure && deadProfile.subscriptionId != selectedSubscriptionId &&
            (pickFailedAtElapsedMs < 0L || now - pickFailedAtElapsedMs > PICK_FAILBACK_AFTER_MS)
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
                launchProfile(next, fresh = false, reason = reason)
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
            VpnReconnectPolicy.retryCandidates(
                reconnectRound,
                selectedSubscriptionId,
                backup,
                plan.map { it.subscriptionId }.distinct(),
            ).flatMap { subscriptionId -> plan.filter { it.subscriptionId == subscriptionId } }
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
            "com.veldario.vpn.WAKE_RECONNECT", ROUND_FALLBACK_MS,
            roundOwner, reason,
        )
        VeldarioVpnStatusStore.reconnecting(origin, reason, killSwitchHeld)

        val fence = clock.elapsedRealtime()
        // Plain rounds move the route-check fence to now; checks older than 30 s or the hard fence don't count.
        if (!ladder) routeCheckFence = fence
        // With the fence at 100_000 and a hard fence of 50_000, checks count from 70_000 onward.
        val freshness = maxOf(routeCheckHardFence(), fence - ROUTE_CHECK_REUSE_MS)
        checkRoutes(candidates.filterNot(::isLastResortRoute), freshness)
        val patienceMs = if (ladder) ROUTE_CHECK_PATIENCE_MS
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
                clock.elapsedRealtime() + (nextAt - now).coerceAtLeast(ROUTE_CHECK_MIN_POLL_MS),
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
                    LocalLinkReachability.checkWith(roundOnlineDirectConnect(port), round.strictDns) == LocalLinkReachability.State.Online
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
        val settleBounded = now - routeCheckSettleSince >= ROUTE_CHECK_MAX_SETTLE_WAIT_MS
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
        }, routeCheckHardFence(), ROUTE_CHECK_REUSE_MS)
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

    /**
     * Once no regular route is left that could still work, route-checks the untried
     * last-resort routes. Does nothing while a round, a retry or an offline pause is pending.
     */
    private fun maybeCheckLastResortRoutes() {
        if (!userWantsConnection || dialValidated) return
        // Skipped while another round, a retry or an offline pause is pending, so route checks
        // don't start alongside that work.
        if (awaitingRetry || pausedForOffline || pendingRound != null || roundCandidateFilter != null) return

        val candidates = eligibleRecoveryProfiles(hardFailure = true)
        val pending = candidates
            .filter { profile ->
                isLastResortRoute(profile) &&
                    !triedIds.contains(FinalMaskPolicy.runtimeCandidateKey(profile))
            }
        if (pending.isEmpty()) return

        val now = clock.elapsedRealtime()
        // The route being dialed is already in triedIds, so its key is kept here to still count it
        // as a regular route left unless its check has failed.
        val dialingKey = if (dialAwaitingValidation) {
            activeProfile?.let { FinalMaskPolicy.runtimeCandidateKey(it) }
        } else {
            null
        }
        // A regular route that is untried (or being dialed) and has not failed may still work.
        val regularLeft = candidates
            .filterNot { isLastResortRoute(it) }
            .any { profile ->
                val key = FinalMaskPolicy.runtimeCandidateKey(profile)
                (!triedIds.contains(key) || key == dialingKey) && routeCheckVerdict(profile, now) != Verdict.FAILED
            }
        // Last-resort routes are checked only once every remaining regular route has been tried or
        // has failed its route check, so a regular route that might still work is never passed
        // over.
        if (!regularLeft) checkRoutes(pending, routeCheckHardFence(), ROUTE_CHECK_REUSE_MS)
    }

    /**
     * Leaves the dial in progress when its route check failed and another untried route
     * passed: records the failure, blocks traffic, stops the engine and launches the
     * passed route.
     *
     * @return true when the dial was switched to another route.
     */
    private fun maybeLeaveFailingDial(): Boolean {
        // Applies only to a dial whose engine has started and whose route check did not already
        // fail at the start.
        if (!dialAwaitingValidation || !dialEngineStarted || dialCheckFailedAtStart) return false
        if (!userWantsConnection) return false

        val dialing = activeProfile ?: return false
        val now = clock.elapsedRealtime()
        if (routeCheckVerdict(dialing, now) != Verdict.FAILED) return false

        val next = passedUntriedRoute(now) ?: return false
        Log.w("VeldarioVpn", "route check failed the route being dialed; moving to one that passed")

        if (recordsAttemptTelemetry()) {
            ConfigHealthReporter.record(
                identity = ConfigIdentity.from(dialing),
                event = "connect_failure",
                nowMillis = clock.currentTimeMillis(),
                reason = "no traffic through proxy (route check)",
            )
            ConfigHealthReporter.flush()
        }
        // Only a failure on the user's selected subscription sets the pick-failed time.
        if (dialing.subscriptionId == selectedSubscriptionId) {
            pickFailedAtElapsedMs = now
        }

        // Read before the kill switch is installed and the engine is stopped, so the new launch
        // gets the phase of the dial being left.
        val stillConnecting = VeldarioVpnStatusStore.snapshot().phase == VpnConnectionPhase.Connecting
        // Traffic is blocked before the engine stops.
        installKillSwitchBlackhole()
        // Queued on the single engine worker, so this stop runs in order with later engine
        // requests on that worker.
        engineWorker.execute { engine.stop() }
        launchProfile(
            profile = next,
            fresh = stillConnecting,
            reason = "route_check",
        )
        return true
    }

    /**
     * The first untried route inside the round's candidate filter whose route check passed.
     * Regular routes come first; a last-resort route is chosen only once every untried
     * regular route has failed.
     */
    private fun passedUntriedRoute(now: Long): VpnProfile? {
        val filter = roundCandidateFilter
        val untried = eligibleRecoveryProfiles(hardFailure = true).filter { profile ->
            val key = FinalMaskPolicy.runtimeCandidateKey(profile)
            // A null filter means no round is running, so every untried eligible route counts.
            key !in triedIds && (filter == null || key in filter)
        }
        val (regular, lastResort) = untried.partition { !isLastResortRoute(it) }
        val regularVerdicts = regular.map { it to routeCheckVerdict(it, now) }
        // Any passed regular route wins at once. While a regular route has no verdict yet, null is
        // returned rather than a last-resort route. Example: regular verdicts [FAILED, unknown]
        // give null; [FAILED, FAILED] fall through to the first passed last-resort route.
        regularVerdicts
            .firstOrNull { it.second == Verdict.PASSED }
            ?.let { return it.first }
        val regularLeft = regularVerdicts.any { it.second != Verdict.FAILED }
        if (regularLeft) return null
        return lastResort.firstOrNull { routeCheckVerdict(it, now) == Verdict.PASSED }
    }

    private fun routeCheckVerdict(profile: VpnProfile, now: Long = clock.elapsedRealtime()): Verdict =
        routeChecks.verdict(
            key = FinalMaskPolicy.runtimeCandidateKey(profile),
            now = now,
            notBefore = routeCheckHardFence(),
            maxAgeMs = ROUTE_CHECK_REUSE_MS,
        )

    // The later of the route-check fence and the last network change.
    private fun routeCheckHardFence(): Long = maxOf(routeCheckFence, lastNetworkChangeAtElapsedMs)

    private fun clearRouteChecks() {
        routeCheckEpoch++
        routeChecks.clear()
        routeCheckProfiles.clear()
        routeCheckSettleSince = -1L
    }

    private fun strictPrivateDns(): Boolean = false

    /** The distinct IP-literal endpoints of the recovery profiles, in preference order. */
    private fun ipLiteralEndpoints(): List<Pair<String, Int>> =
        eligibleRecoveryProfiles(hardFailure = true)
            .let(::preferenceOrder)
            .mapNotNull(RouteSentinel::endpointFor)
            .filter { RouteSentinel.isIpLiteral(it.first) }
            .distinct()

    /**
     * Profiles of the selected subscription first, then those of the last working
     * subscription, then the rest; the order within each group is kept.
     */
    private fun preferenceOrder(profiles: List<VpnProfile>): List<VpnProfile> {
        val lastGood = lastWorkingProfile?.subscriptionId
        // When the selected subscription is also the last working one, rank 0 applies because it
        // is matched first.
        fun rank(p: VpnProfile): Int = when (p.subscriptionId) {
            selectedSubscriptionId -> 0
            lastGood -> 1
            else -> 2
        }
        // sortedBy is stable, so order within each rank is kept. Example: selected "A", last
        // working "B": [C1, B1, A1, A2] becomes [A1, A2, B1, C1].
        return profiles.sortedBy(::rank)
    }

    /**
     * Logs once, on the probe executor, whether the local link is reachable and whether the
     * profile's endpoint can be reached directly.
     */
    private fun logReachabilitySelfCheck(profile: VpnProfile) {
        if (selfCheckLogged) return
        // Set before submitting, so even a rejected submission is not tried again.
        selfCheckLogged = true
        // Catches a rejected execute, for example once the executor has been shut down.
        runCatching {
            probeExecutor.execute {
                val linkStart = clock.elapsedRealtime()
                // A failing link check is logged as null, not thrown.
                val link = runCatching {
                    LocalLinkReachability.checkWith(LinkReachabilityCheck(port))
                }.getOrNull()
                val linkMs = clock.elapsedRealtime() - linkStart
                val endpoint = RouteSentinel.endpointFor(profile)
                val route = if (endpoint != null) {
                    runCatching {
                        RouteSentinel.check(
                            endpoints = listOf(endpoint),
                            timeoutMs = SENTINEL_CONNECT_TIMEOUT_MS,
                            connect = RouteReachabilityCheck(port),
                        )
                    }.getOrNull()
                } else {
                    null
                }
                Log.d(
                    "VeldarioVpn",
                    "self-check engineDirect link=$link in ${linkMs}ms route=" +
                        when {
                            // Order matters: any reachable endpoint wins over unjudged ones.
                            endpoint == null -> "unjudged-transport"
                            route == null -> "error"
                            route.reachable.isNotEmpty() -> "reachable"
                            route.unjudged.isNotEmpty() -> "unjudged"
                            else -> "unreachable"
                        },
                )
            }
        }
    }

    /**
     * True when this attempt may record its outcome to telemetry: only in the first two
     * rounds, and only while the device is not offline.
     */
    private fun recordsAttemptTelemetry(): Boolean =
        reconnectRound < TELEMETRY_MAX_ROUND && !pausedForOffline && !isPhysicallyOffline()

    /**
     * Time since the last confirmed network change, or [Long.MAX_VALUE] when none was seen.
     */
    private fun msSinceNetworkChange(nowElapsedMs: Long): Long =
        if (lastNetworkChangeAtElapsedMs < 0L) Long.MAX_VALUE else nowElapsedMs - lastNetworkChangeAtElapsedMs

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
            delayMillis = minOf(delayMillis, CHECK_ONLY_MAX_BACKOFF_MS)
        }
        val now = clock.elapsedRealtime()
        // A network change seen during the previous wait can shorten this backoff to the next
        // network retry slot, throttled with a 5s gap. The flag is consumed either way.
        if (networkChangedDuringWait) {
            networkChangedDuringWait = false
            val retryAt = VpnReconnectPolicy.networkRetryAt(now, lastNetworkRetryAtMs, NETWORK_CHANGE_RETRY_MS)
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
            reconnectRound < SERVERS_NOT_RESPONDING_ROUND -> null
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
            delayMs = NETWORK_CHANGE_RETRY_MS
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
        val checkAt = if (overdue) now + NETWORK_CHANGE_RETRY_MS
            else VpnReconnectPolicy.networkRetryAt(now, last, NETWORK_CHANGE_RETRY_MS)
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
        val pullAt = if (overdue) now + NETWORK_CHANGE_RETRY_MS
            else VpnReconnectPolicy.networkRetryAt(now, lastPull, NETWORK_CHANGE_RETRY_MS)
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
            WATCHDOG_TIGHT_MS,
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
            WATCHDOG_WARMUP_MS,
            WATCHDOG_TIGHT_MS,
            WATCHDOG_WIDE_MS,
            WATCHDOG_CONFIRM_MS,
            HEALTHY_STREAK_FOR_WIDE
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
            PING_PROBE_INTERVAL_MS,
            PING_PROBE_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun stopPingProbe() {
        pingProbeTask?.cancel(false)
        pingProbeTask = null
    }

    /** Measures proxy delay via generate_204 probes and publishes it to [VeldarioVpnStatusStore]. */
    private fun pingProbeTick(myGeneration: Int) {
        if (generation != myGeneration) return
        val profile = activeProfile ?: return
        // The tick counter advances on every running tick, so backgrounded probes run when the
        // count is a multiple of 4.
        if (!engine.isRunning()) return
        // Arka planda yalniz her 4 tickte bir calis.
        pingProbeTicks++
        if (!isAppForeground() && pingProbeTicks % BACKGROUND_PING_EVERY_TICKS != 0) return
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
        if (profile == null || kbps < MIN_THROUGHPUT_SAMPLE_KBPS || gatesOnProxy(profile)) return
        ConfigHealthReporter.recordThroughput(ConfigIdentity.from(profile), kbps, clock.currentTimeMillis())
    }

    /** Persists the best downlink speed seen so far, at most every 45 s. */
    private fun maybePersistSessionThroughput(nowMillis: Long) {
        val kbps = bestDownlinkKbps
        if (kbps < MIN_THROUGHPUT_SAMPLE_KBPS) return
        // Zero means never persisted, so the first call writes at once; after a write at 10_000 ms
        // the next happens no earlier than 55_000 ms.
        if (lastThroughputPersistAtMillis > 0L &&
            nowMillis - lastThroughputPersistAtMillis < THROUGHPUT_PERSIST_INTERVAL_MS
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
        if (!engine.isRunning()) {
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
        val progressedThisTick = VpnDownlinkGate.progressed(tDown, lastTunDownlink, DOWNLINK_FLOOR_BYTES)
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
        if (tunStallStreak >= TUN_STALL_FAIL_THRESHOLD) {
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
                val unconfirmed = probeFailStreak == 1
                lastProbeFailedUnconfirmed = unconfirmed
                if (probeFailStreak < PROBE_FAIL_THRESHOLD && !probeWindow.failureRatioTripped(PROBE_WINDOW_FAIL_MIN)) {
                    rescheduleWatchdog(myGeneration, degradedOrDead = true, confirmFast = unconfirmed)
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
        val forceProbe = tickCounter % FORCE_PROBE_EVERY_TICKS == 0 || doResume
        val suspectedStall = VpnDownlinkGate.suspectedStall(bestDownlinkKbps, progressedThisTick, SUSPECTED_STALL_MIN_KBPS)
        val suspected = VpnThrottleGate.recentStall(suspectedStall, ticksSinceDownlinkProgress, THROTTLE_RECENT_ACTIVITY_TICKS)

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
                idleTicks % IDLE_PROBE_EVERY_TICKS == 0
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
                val unconfirmed = probeFailStreak == 1
                lastProbeFailedUnconfirmed = unconfirmed
                if (probeFailStreak < PROBE_FAIL_THRESHOLD && !probeWindow.failureRatioTripped(PROBE_WINDOW_FAIL_MIN)) {
                    rescheduleWatchdog(myGeneration, degradedOrDead = true, confirmFast = unconfirmed)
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
            val transport = activeProfile?.route?.transport
            // Xdrive transports are allowed up to 30 s before counting as degraded; others only
            // 2.5 s.
            val healthyCap = if (XdriveTransport.isXdrive(transport)) 30_000L else HEALTHY_MAX_DELAY_MS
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
                    if (VpnHealthGrader.shouldFailOverOnDegraded(degradedStreak, DEGRADED_FAILOVER_STREAK, hasSiblingForDegrade)) {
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
        val throttledSample = VpnThrottleGate.belowRatio(currentKbps, bestDownlinkKbps, THROTTLE_RATIO_PERCENT, THROTTLE_MIN_PEAK_KBPS)
        throttledStreak = if (throttledSample) throttledStreak + 1 else 0
        val useHigh = throttleWindow.record(throttledSample)
        // Acting needs the window verdict, three consecutive throttled samples, and fewer than 2
        // rotations this session.
        if (!useHigh || throttledStreak < THROTTLE_STREAK || throttleRotations >= MAX_THROTTLE_ROTATIONS) return false

        // The QUIC block is tried at most once per session and at least 45 s after the last
        // adaptive switch.
        val quicAction = VpnAdaptiveQuicGate.decide(adaptiveQuicEnabled, quicMode, true, forceBlockQuicThisSession, quicBlockAttempts, MAX_QUIC_BLOCK_ATTEMPTS, clock.currentTimeMillis() - lastAdaptiveSwitchAtMs, ADAPTIVE_SWITCH_MIN_INTERVAL_MS)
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
        val current = activeProfile ?: return false
        val currentFamily = VpnFailoverPlanner.transportFamily(ConfigIdentity.serialName(current.protocol), current.route.transport)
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
                if (untried) advanceOrRetry(profile, "bulk_stall", allowRetry = false)
            }
            StuckConfigCheck.Verdict.UNJUDGED -> Unit
        }
    }

    private fun maybeHandleDeadData(myGeneration: Int): Boolean {
        // At most two dead-data rotations are made while this counter stands.
        if (throttleRotations >= MAX_THROTTLE_ROTATIONS) return false
        // Wait 45 s after the last adaptive switch so a fresh profile has time to show its
        // throughput.
        if (clock.currentTimeMillis() - lastAdaptiveSwitchAtMs < ADAPTIVE_SWITCH_MIN_INTERVAL_MS) {
            return false
        }
        val hasUntriedSibling = nextUntriedRecoveryCandidate() != null
        // Asks the gate with a floor of 1000 kbps and 6 demand ticks.
        if (!VpnThroughputFloorGate.isDeadData(
                bestDownlinkKbps, deadDataDemandTicks,
                LIVE_DEAD_DATA_FLOOR_KBPS,
                LIVE_DEAD_DATA_MIN_DEMAND_TICKS,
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
            FASTER_SERVER_MIN_HEALTHY_STREAK,
        ) && deadDataDemandTicks >= LIVE_DEAD_DATA_MIN_DEMAND_TICKS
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
        LocalLinkReachability.checkWith(LocalLinkReachable(port), strictPrivateDns()) == LocalLinkReachability.State.Online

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
        mainHandler.postDelayed(pause, NETWORK_LOSS_GRACE_MS)
    }

    private fun onNetworkAvailable(newDefault: EngineNetwork, previousHandle: Long?) {
        // A default network with no handle is ignored entirely, leaving all state as it was.
        val newHandle = EngineNetworkTracker.handle(newDefault) ?: return
        val decision = VpnUnderlyingNetworkPolicy.onAvailable(
            previousHandle = previousHandle,
            newHandle = newHandle,
            hasVpnTransport = false,
            hasActiveProfile = activeProfile != null,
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
            newNetworkValidated = false,
            recentRedialsAtMs = recentRedialsAtMs,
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
        runCatching { planStore.clear() }
        releaseBlackhole(force = true)
        engineWorker.execute {
            // A session started meanwhile owns the plan store; leave it alone then.
            if (generation == disconnectGeneration || !userWantsConnection) {
                runCatching { planStore.clear() }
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

    /**
     * Releases the kill-switch blackhole if it is held (or always when [force] is set).
     * A release the engine does not confirm is retried in the background.
     */
    internal fun releaseBlackhole(force: Boolean = false) {
        if (!killSwitchHeld && !force) return
        // The flag drops before the engine call, so a hold taken again while a retry waits stops
        // that retry at its next check.
        killSwitchHeld = false
        val released = runCatching { port.releaseKillSwitch(allowLan()) }.isSuccess
        if (!released) {
            Log.w("VeldarioVpn", "kill-switch release not confirmed; retrying")
            retryKillSwitchRelease(1)
        }
    }

    /** Retries the release every 2 s, up to three attempts, unless the hold came back. */
    private fun retryKillSwitchRelease(attempt: Int) {
        mainHandler.postDelayed({
            // A hold taken again or a destroyed service ends the retries, so a retry never
            // releases a newer hold.
            if (killSwitchHeld || destroyed) return@postDelayed
            val released = runCatching { port.releaseKillSwitch(allowLan()) }.isSuccess
            // The first release happens in releaseBlackhole, so this allows up to three more
            // calls, 2 s, 4 s and 6 s after it, four in all.
            if (!released && attempt < KILL_SWITCH_RELEASE_ATTEMPTS) retryKillSwitchRelease(attempt + 1)
        }, KILL_SWITCH_RELEASE_RETRY_MS)
    }

    private fun allowLan(): Boolean = allowLanSetting.value

    /**
     * Re-publishes the reconnecting snapshot when its kill-switch flag no longer matches
     * [killSwitchHeld]. Does nothing outside the reconnecting phase or when the snapshot's
     * profile is not in the current plan.
     */
    internal fun republishKillSwitchState() {
        val current = VeldarioVpnStatusStore.snapshot()
        if (current.phase == VpnConnectionPhase.Reconnecting &&
            current.killSwitchArmed != killSwitchHeld
        ) {
            // A profile missing from the plan leaves the snapshot unchanged.
            val profile = planProfiles.firstOrNull { it.id == current.profileId } ?: return
            VeldarioVpnStatusStore.reconnecting(
                profile = profile,
                reason = current.reason,
                killSwitchArmed = killSwitchHeld,
                routeAttempt = current.routeAttempt,
                routeTotal = current.routeTotal,
            )
        }
    }

    /**
     * The engine's core stream reported [coreId] exited. Only the exit of the active core
     * matters; a validated tunnel that lost its core goes to the dead-connection path.
     */
    private fun onCoreStopped(coreId: String?, reason: String?) {
        // A null id or the exit of a core that is no longer active is ignored.
        if (coreId == null || coreId != port.activeCoreId()) return
        // Keep the blackhole while a reconnect is wanted, release it otherwise;
        // an orphaned core leaves the kill-switch state untouched.
        if (killSwitchEnabled && reason != "orphaned") {
            if (userWantsConnection) killSwitchHeld = true else releaseBlackhole(force = true)
        }
        if (!userWantsConnection || activeProfile == null || !dialValidated) return
        Log.w(
            "VeldarioVpn",
            "tunnel core stopped by the engine (${VeldarioRedactor.redact(reason.orEmpty()).take(MAX_ENGINE_REASON)})",
        )
        onConnectionDead(myGeneration = generation, reason = "engine_died")
    }

    /**
     * The engine's event stream (re)attached: reseed the network status, reconcile the
     * engine's leftovers on the engine worker, and verify the engine.
     */
    private fun onEngineAttached() {
        Log.d("VeldarioVpn", "engine events attached (lost=$engineLost)")
        seedNetworkStatus()
        // A rejected task is swallowed, so verification still runs.
        runCatching { engineWorker.execute { reconcileEngine() } }
        verifyEngine()
    }

    /** The engine's event stream ended: forget its network state and verify the engine. */
    private fun onEngineDetached() {
        Log.w("VeldarioVpn", "engine events detached")
        networkTracker.forget()
        verifyEngine()
    }

    /**
     * Pings the engine on the probe executor and applies the verdict back on the main
     * handler, tagged with the generation captured here.
     */
    private fun verifyEngine() {
        // Both values are taken on the main handler before the hop to the probe thread.
        val checkGeneration = generation
        val expectCore = activeProfile != null && dialEngineStarted
        // If the executor rejects the task, no verdict is delivered and nothing else happens.
        runCatching {
            probeExecutor.execute {
                val reachable = port.isReachable()
                // The core is only checked once this cycle has started it.
                val coreRunning = !expectCore || (reachable && engine.isRunning())
                mainHandler.post { onEngineVerified(checkGeneration, reachable, coreRunning) }
            }
        }
    }

    private fun onEngineVerified(checkGeneration: Int, reachable: Boolean, coreRunning: Boolean) {
        if (destroyed) return
        if (!reachable) {
            onEngineLost()
            // Keep pinging every 3 s while paused for the engine with its events still attached.
            if (pausedForEngine && port.eventsAttached()) {
                mainHandler.postDelayed({
                    // The 3 s pings stop once the engine is back or the service is destroyed.
                    if (!destroyed && engineLost) verifyEngine()
                }, ENGINE_REVERIFY_MS)
            }
            return
        }
        // On the first answer after a loss, the engine is resumed and the core check is skipped.
        if (engineLost) {
            onEngineBack()
            return
        }
        // The engine answers but this cycle's core is gone: treat it as a loss and recover at once.
        if (generation == checkGeneration && !coreRunning && userWantsConnection && activeProfile != null) {
            // Pausing and resuming at once restarts the connection under a new generation.
            onEngineLost()
            onEngineBack()
        }
    }

    /**
     * The engine is unreachable: drop its network state and the kill-switch hold, and pause
     * the wanted connection until the engine answers again.
     */
    private fun onEngineLost() {
        val first = !engineLost
        engineLost = true
        networkTracker.forget()
        // Only the flag is cleared; no release call goes to the engine that cannot be reached.
        killSwitchHeld = false
        if (first) Log.w("VeldarioVpn", "engine service unavailable")
        // An existing pause is not redone, so its generation and give-up timer stay in place.
        if (!userWantsConnection || destroyed || pausedForEngine) return
        // The profile falls back from the active one to the waiting one, then the first in the
        // plan.
        val profile = activeProfile ?: waitingProfile ?: planProfiles.firstOrNull() ?: return
        pauseForEngine(profile)
    }

    private fun pauseForEngine(profile: VpnProfile) {
        // Only a drop of a validated tunnel is announced to the user.
        val wasLive = activeProfile != null && dialValidated
        generation++ // voids any in-flight round or probe verdict
        stopWatchdog()
        dropPendingRound()
        cancelWakeAlarms()
        cancelPendingNetworkLossPause()
        recordSessionThroughput(activeProfile)
        activeProfile = null
        dialAwaitingValidation = false
        dialEngineStarted = false
        dialValidated = false
        awaitingRetry = false
        pausedForOffline = false
        pausedForEngine = true
        waitingProfile = profile
        waitNotice = null
        roundCandidateFilter = null
        roundCandidateScope = null
        pendingRetryAtElapsedMs = Long.MAX_VALUE
        routeCheckFence = clock.elapsedRealtime()
        persistPlanOffMain()
        DiagnosticReporter.emit(
            eventType = "tunnel_drop", severity = "warning", message = "engine_unavailable",
            detail = DiagnosticRouteDetail.of(profile),
        )
        DiagnosticReporter.flush() // send the drop report before waiting on the engine
        VeldarioVpnStatusStore.reconnecting(
            profile = profile,
            reason = "engine_unavailable",
            killSwitchArmed = killSwitchHeld,
        )
        if (wasLive) notifyConnectionLost(profile)
        // Give up if the engine does not come back in time; a plan that was validated
        // before gets the longer wait.
        val timeoutMs = if (planValidatedOnce) ENGINE_LOST_GIVE_UP_MS else ENGINE_START_GIVE_UP_MS
        val waitGeneration = generation
        // Only one give-up timer exists per pause; a new pause replaces the old timer.
        mainHandler.removeCallbacksAndMessages(engineWaitToken)
        mainHandler.postAtTime({
            // A timer from an older pause, a returned engine or a user disconnect does nothing.
            if (generation != waitGeneration || !pausedForEngine || !userWantsConnection) return@postAtTime
            Log.w("VeldarioVpn", "engine service did not come back; giving up")
            stopAfterTerminalFailure(profile, "engine_unavailable")
        }, engineWaitToken, clock.elapsedRealtime() + timeoutMs)
    }

    private fun onEngineBack() {
        // The loss flag clears even when no connection is wanted.
        engineLost = false
        Log.i("VeldarioVpn", "engine service is back")
        if (!userWantsConnection || destroyed || !pausedForEngine) return
        mainHandler.removeCallbacksAndMessages(engineWaitToken)
        pausedForEngine = false
        val waiting = waitingProfile ?: planProfiles.firstOrNull() ?: return
        // onEngineLost cleared the hold, so this runs before either resume path.
        installKillSwitchBlackholeIfMissing()
        // Wait for the network if the machine is offline, otherwise resume now.
        if (isPhysicallyOffline()) pauseForOffline(waiting, "network_lost")
        else resumeFromOfflinePause("engine_restarted")
    }

    /**
     * Runs on the engine worker: closes orphaned TUN cores and hands an engine-side
     * kill-switch hold to the main handler.
     */
    private fun reconcileEngine() {
        // Without a hello reply, nothing is reconciled.
        val hello = port.hello() ?: return
        if (orphanTunCores(hello, port.activeCoreId()).isNotEmpty()) {
            port.closeOrphanTunCores()
        }
        if (hello.killSwitchHold) {
            // The hold is applied on the main handler, not on the engine worker.
            mainHandler.post { onEngineHoldSeen() }
        }
    }

    /**
     * The engine reports a kill-switch hold: keep it while a wanted connection is not yet
     * validated, release it otherwise, and refresh the reconnecting snapshot.
     */
    private fun onEngineHoldSeen() {
        if (destroyed) return
        // After the tunnel is validated, an engine-side hold is always released.
        val wanted = userWantsConnection && killSwitchEnabled && !dialValidated
        if (wanted) killSwitchHeld = true else releaseBlackhole(force = true)
        republishKillSwitchState()
    }

    // region Sleep / wake detection

    private fun startSleepWatch() {
        if (sleepWatchRunning || destroyed) return
        sleepWatchRunning = true
        sleepDetector.reset() // the next heartbeat re-seeds the baseline
        sleepHeartbeat()
    }

    private fun stopSleepWatch() {
        sleepWatchRunning = false
        mainHandler.removeCallbacksAndMessages(sleepHeartbeatToken)
    }

    private fun sleepHeartbeat() {
        // A beat already queued when the watch stopped ends here.
        if (!sleepWatchRunning) return
        // The watch ends once no connection is wanted.
        if (!userWantsConnection) {
            stopSleepWatch()
            return
        }
        val gapMs = sleepDetector.observe(
            monotonicMs = clock.elapsedRealtime(),
            wallMs = clock.currentTimeMillis(),
        )
        // Each beat schedules the next one, 10 s apart.
        mainHandler.postAtTime(
            { sleepHeartbeat() },
            sleepHeartbeatToken,
            clock.elapsedRealtime() + SLEEP_HEARTBEAT_MS,
        )
        if (gapMs != null) onSystemResumed(gapMs)
    }

    /**
     * The machine came back from sleep: recheck an offline pause, retry a pending round
     * that is due, or re-verify a validated tunnel.
     */
    private fun onSystemResumed(gapMs: Long) {
        // Integer division: a gap of 95_400 ms logs as 95s.
        Log.i("VeldarioVpn", "the PC resumed after ~${gapMs / 1_000}s asleep")
        if (!userWantsConnection || destroyed) return
        val now = clock.elapsedRealtime()
        routeCheckFence = now
        when {
            pausedForEngine -> Unit // nothing to do while waiting for the engine
            pausedForOffline -> if (!isPhysicallyOffline()) pullOfflineRecheck(screen = true)
            // Retry at once if the pending retry would have fired during the sleep.
            awaitingRetry -> if (lastRoundCheckOnly || gapMs >= pendingRetryAtElapsedMs - now) {
                retryNow(reason = "wake_from_sleep", screen = true)
            }

            activeProfile != null && dialValidated -> verifyAfterResume()
        }
    }

    /**
     * Replaces the scheduled watchdog tick with an immediate one for the current
     * generation, flagged as a post-resume probe.
     */
    private fun verifyAfterResume() {
        val myGeneration = generation
        runCatching {
            watchdogExecutor.execute {
                // A null task means the watchdog was stopped; no tick is started then.
                if (generation != myGeneration || watchdogTask == null) return@execute
                resumeProbeRequested = true
                // A tick that is already running is not interrupted.
                watchdogTask?.cancel(false)
                watchdogTask = watchdogExecutor.schedule(
                    Runnable { watchdogTick(myGeneration) },
                    0,
                    TimeUnit.MILLISECONDS,
                )
            }
        }
    }

    // endregion Sleep / wake detection

    private fun notifyConnectionLost(profile: VpnProfile) {
        // At most one lost-connection toast is shown until the flag is cleared.
        if (connectionLostNotified) return
        connectionLostNotified = true
        postToast(
            profile = profile,
            snapshot = VpnConnectionSnapshot(
                phase = VpnConnectionPhase.Reconnecting,
                profileId = profile.id,
                label = profile.label,
                killSwitchArmed = killSwitchHeld,
            ),
            notice = null,
        )
    }

    private fun notifyWaitNotice(profile: VpnProfile) {
        val notice = waitNotice ?: return
        if (waitNoticeNotified) return
        waitNoticeNotified = true
        postToast(profile, VeldarioVpnStatusStore.snapshot(), notice = notice)
    }

    /** Hands a toast to the toast sink; failures are ignored. */
    private fun postToast(profile: VpnProfile, snapshot: VpnConnectionSnapshot, notice: Copy?) {
        runCatching {
            val toast = DesktopVpnNotices.toast(
                label = profile.label,
                snapshot = snapshot,
                notice = notice,
                language = language,
            )
            deps.toastSink(toast)
        }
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
                connect = wakeReconnectLinkOnlineDirectConnect(port),
                strictPrivateDns = strictDns,
            ) == LocalLinkReachability.State.Online
        }.getOrDefault(false)
        // Rung 2 — direct IP routes, only when the link check did not pass
        val ipAnswered: Set<Pair<String, Int>> = if (physicallyOffline || dnsOnline || ipRoutes.isEmpty()) emptySet()
        else runCatching {
            RouteSentinel.check(
                endpoints = ipRoutes,
                timeoutMs = SENTINEL_CONNECT_TIMEOUT_MS,
                connect = wakeReconnectIpAnsweredDirectConnect(port),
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
            ConfigHealthReporter.record(identity, "connect_failure", now, stageReason, networkType = networkLabel)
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
                    port.probeEntry(entry.host, entry.port, entry.tlsServerName, ENTRY_STAGE_PROBE_TIMEOUT_MS)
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
        private const val TAG = "VeldarioVpn"

        /**
         * Lives in the companion, so the value is shared by every service instance in the process.
         */
        @Volatile
        var appForeground: Boolean = true

        private const val ACTION_WAKE_RECONNECT = "com.veldario.vpn.WAKE_RECONNECT"
        private const val ACTION_WAKE_REDIAL = "com.veldario.vpn.WAKE_REDIAL"

        private const val EVENT_NETWORK = "network"
        private const val EVENT_CORE_STOPPED = "coreStopped"
        private const val REASON_ENGINE_ORPHANED = "orphaned"
        private const val EVENT_TUN_STATE = "tunState"

        /**
         * Primary and alternate endpoints are on different providers; both answer HTTP 204 when
         * reached.
         */
        private const val CONNECTIVITY_PROBE_URL = "https://www.gstatic.com/generate_204"
        private const val CONNECTIVITY_PROBE_URL_ALT = "https://cp.cloudflare.com/generate_204"
        private val MEDIA_PREWARM_URLS = listOf(
            "https://scontent.cdninstagram.com/",
            "https://i.instagram.com/",
            "https://i.ytimg.com/",
            "https://www.youtube.com/",
        )
        /**
         * Three generate_204 endpoints on different providers. A working path gets HTTP 204 No
         * Content from each.
         */
        private val QUORUM_PROBE_URLS = listOf(
            "https://www.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
            "https://edge.microsoft.com/captiveportal/generate_204",
        )

        private const val VALIDATION_MAX_DELAY_MS = 30_000L
        private const val VALIDATION_PROBE_TIMEOUT_MS = 7_000L
        private const val ENTRY_STAGE_PROBE_TIMEOUT_MS = 4_000L
        private const val PREF_LOAD_TIMEOUT_MS = 3_000L
        private const val CONNECT_PREF_LOAD_FALLBACK_MS = 4_000L
        private const val EGRESS_PROOF_ATTEMPTS = 3
        private const val EGRESS_PROOF_RETRY_MS = 1_500L
        private const val SMART_ROUTING_WARMUP_PROBE_TIMEOUT_MS = 20_000L

        private const val STAT_TAG = "proxy"

        // Throughput-based health watchdog.
        private const val WATCHDOG_TIGHT_MS = 9_000L
        private const val WATCHDOG_WIDE_MS = 28_000L
        private const val WATCHDOG_WARMUP_MS = 60_000L
        private const val WATCHDOG_CONFIRM_MS = 4_000L
        private const val HEALTHY_STREAK_FOR_WIDE = 3
        private const val IDLE_PROBE_EVERY_TICKS = 4
        private const val PROBE_FAIL_THRESHOLD = 2
        private const val FORCE_PROBE_EVERY_TICKS = 6
        /**
         * 4 * 1024 = 4096 bytes.
         */
        private const val DOWNLINK_FLOOR_BYTES = 4 * 1024L

        private const val SUSPECTED_STALL_MIN_KBPS = 200L
        private const val HEALTHY_MAX_DELAY_MS = 2500L
        private const val DEGRADED_FAILOVER_STREAK = 3
        private const val PROBE_WINDOW_SIZE = 5
        private const val PROBE_WINDOW_FAIL_MIN = 3
        private const val TUN_STALL_FAIL_THRESHOLD = 3
        private const val THROTTLE_RATIO_PERCENT = 25
        private const val THROTTLE_MIN_PEAK_KBPS = 2_000L
        private const val THROTTLE_STREAK = 3
        private const val THROTTLE_WINDOW_SIZE = 6
        private const val THROTTLE_WINDOW_TRIP_HIGH = 4
        private const val THROTTLE_WINDOW_CLEAR_LOW = 1
        private const val MAX_THROTTLE_ROTATIONS = 2
        /**
         * Compile-time switch. While it is true, any branch guarded by it always runs.
         */
        private const val LIVE_THROUGHPUT_FLOOR_ENABLED = true
        private const val LIVE_DEAD_DATA_FLOOR_KBPS = 1_000L
        private const val STUCK_CHECK_ENABLED = true
        private const val LIVE_DEAD_DATA_MIN_DEMAND_TICKS = 6
        private const val THROTTLE_RECENT_ACTIVITY_TICKS = 2
        private const val MAX_QUIC_BLOCK_ATTEMPTS = 1
        private const val ADAPTIVE_SWITCH_MIN_INTERVAL_MS = 45_000L
        private const val FASTER_SERVER_NUDGE_ENABLED = true
        private const val FASTER_SERVER_MIN_HEALTHY_STREAK = 4
        private const val PING_PROBE_INTERVAL_MS = 4_000L
        private const val BACKGROUND_PING_EVERY_TICKS = 4
        private const val MIN_THROUGHPUT_SAMPLE_KBPS = 200L
        private const val THROUGHPUT_PERSIST_INTERVAL_MS = 45_000L
        private const val REASON_OFFLINE_RECHECK = "offline_recheck"
        private const val NETWORK_LOSS_GRACE_MS = 6_000L
        private const val SAME_ROUTE_RETRY_DELAY_MS = 3_000L
        /**
         * Three escalating waits: 3 s, then 10 s, then 30 s.
         */
        private val LOCAL_START_RETRY_DELAYS_MS = longArrayOf(3_000L, 10_000L, 30_000L)
        private const val SERVERS_NOT_RESPONDING_ROUND = 6
        private const val TELEMETRY_MAX_ROUND = 2
        private const val SENTINEL_CONNECT_TIMEOUT_MS = 8_000L
        private const val ROUTE_CHECK_CAP_MS = 8_000L
        private const val ROUTE_CHECK_PATIENCE_MS = 2_000L
        private const val ROUTE_CHECK_REUSE_MS = 30_000L
        private const val ROUTE_CHECK_MIN_POLL_MS = 100L
        private const val ROUTE_CHECK_MAX_SETTLE_WAIT_MS = 15_000L
        private const val REASON_ROUTE_MASKING = "route_masking"
        private const val REASON_ROUTE_CHECK = "route_check"
        /**
         * 600_000 ms is 10 minutes.
         */
        private const val SENTINEL_VETO_OVERRIDE_MS = 600_000L
        private const val REASON_SERVERS_UNREACHABLE = "servers_unreachable"
        private const val REASON_RETRY = "retry"
        /**
         * 180_000 ms caps the backoff at 3 minutes.
         */
        private const val CHECK_ONLY_MAX_BACKOFF_MS = 180_000L
        private const val NETWORK_CHANGE_RETRY_MS = 5_000L
        /**
         * 120_000 ms is 2 minutes, the same span as PICK_FAILBACK_AFTER_MS.
         */
        private const val ROUND_FALLBACK_MS = 120_000L
        private const val PICK_FAILBACK_AFTER_MS = 120_000L
        private const val NETWORK_REDIAL_MIN_INTERVAL_MS = 30_000L
        /**
         * Public, unlike the other keys, and equal to ERROR_ENGINE_UNAVAILABLE. Changing one
         * string without the other splits values that now compare equal.
         */
        const val REASON_ENGINE_UNAVAILABLE = "engine_unavailable"
        const val ERROR_ENGINE_UNAVAILABLE = "engine_unavailable"
        private const val REASON_ENGINE_RESTARTED = "engine_restarted"
        private const val REASON_SYSTEM_RESUMED = "wake_from_sleep"
        private const val REASON_RESUME_ON_START = "resume_on_start"
        private const val ENGINE_START_GIVE_UP_MS = 20_000L
        private const val ENGINE_LOST_GIVE_UP_MS = 120_000L
        private const val ENGINE_REVERIFY_MS = 3_000L
        private const val MAX_ENGINE_REASON = 80
        private const val SLEEP_HEARTBEAT_MS = 10_000L
        private const val SLEEP_GAP_TOLERANCE_MS = 30_000L
        private const val KILL_SWITCH_RELEASE_RETRY_MS = 2_000L
        private const val KILL_SWITCH_RELEASE_ATTEMPTS = 3
        private const val RESUME_WAIT_MS = 10_000L
        private const val SHUTDOWN_WAIT_MS = 8_000L
        private const val PROBE_TIMEOUT_MS = 7000L

        /** Installs the factory the supervisor host uses to create and start the service. */
        fun register() {
            DesktopVpnSupervisorHost.factory = { context, preferences, desktop ->
                DesktopVpnService(context, preferences, desktop.allowLan, DesktopVpnDeps.production(context)).also {
                    // Every instance the factory creates is started before being returned.
                    it.start()
                }
            }
        }
    }
}
