package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.data.VpnPlanStore
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.ConnectFailureLog
import com.veldario.vpn.core.vpn.DeviceTier
import com.veldario.vpn.core.vpn.RouteCheckBoard
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnProbeWindow
import com.veldario.vpn.core.vpn.VpnThrottleWindow
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

/**
 * Gets its executors, clock, handler and engine port from deps rather than creating them here.
 */
class DesktopVpnService(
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

    companion object {
        private const val TAG = "VeldarioVpn"

        /**
         * Lives in the companion, so the value is shared by every service instance in the process.
         */
        @Volatile
        private var appForeground: Boolean = true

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
    }
}
