package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.vpn.FinalMaskPolicy
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.LocalLinkReachability
import com.veldario.vpn.core.vpn.RouteCheckBoard
import com.veldario.vpn.core.vpn.RouteCheckBoard.Verdict
import com.veldario.vpn.core.vpn.RouteSentinel
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.platform.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DesktopVpnService(
    private val port: DesktopEnginePort,
    private val clock: ServiceClock,
) : DesktopVpnSupervisorHost.Lifecycle {
    private val engine: VpnEngine = port.engine

    // The profile currently being dialed.
    private var activeProfile: VpnProfile? = null

    // Single worker so successive engine start/stop requests run in issue order.
    private val engineWorker: ExecutorService =
        Executors.newSingleThreadExecutor(NamedDaemonThreadFactory("veldario-desktop-engine"))

    // Separate worker for probes, so they never queue behind engine starts and stops.
    private val probeExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(NamedDaemonThreadFactory("veldario-desktop-probe"))

    // Candidate keys already tried in the current connect session.
    private val triedIds: MutableSet<String> = linkedSetOf()

    // Recovery rounds so far in the current connect session.
    private var reconnectRound = 0

    // Whether the user asked to be connected.
    @Volatile private var userWantsConnection = false

    // The subscription the user last picked.
    private var selectedSubscriptionId: String = ""

    private var awaitingRetry = false

    // Candidate keys a running round may attempt; null when no round runs.
    private var roundCandidateFilter: Set<String>? = null

    // Route-check verdicts by candidate key.
    private val routeChecks = RouteCheckBoard()
    // Profiles behind the route checks, by candidate key.
    private val routeCheckProfiles = HashMap<String, VpnProfile>()
    private var routeCheckEpoch = 0
    /**
     * Combined with the last network change; the later of the two is used as the hard fence.
     */
    private var routeCheckFence = 0L
    private var pendingRound: PendingRound? = null
    /**
     * -1 when unset; clearRouteChecks resets it.
     */
    private var routeCheckSettleSince = -1L

    // State of the current dial until it is validated.
    private var dialAwaitingValidation = false
    private var dialEngineStarted = false
    private var dialValidated = false
    /**
     * When set, maybeLeaveFailingDial never switches away from this dial.
     */
    private var dialCheckFailedAtStart = false

    // Elapsed time of the last confirmed network change; -1 when none was seen.
    private var lastNetworkChangeAtElapsedMs = -1L

    // When a dial on the selected subscription was last left because its route check failed.
    private var pickFailedAtElapsedMs = -1L

    // The last profile seen working.
    private var lastWorkingProfile: VpnProfile? = null

    // True while reconnecting is paused because the device is offline.
    private var pausedForOffline = false

    // The reachability self-check is logged only once.
    private var selfCheckLogged = false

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
        if (!regularLeft) checkRoutes(pending, routeCheckHardFence(), 30_000L)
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
                category = "connect_failure",
                now = clock.currentTimeMillis(),
                diagnostic = "no traffic through proxy (route check)",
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
            stillConnecting = stillConnecting,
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
            hardFence = routeCheckHardFence(),
            exhaustionFenceMs = 30_000L,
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
                    LocalLinkReachability.checkWith(port::linkProbe)
                }.getOrNull()
                val linkMs = clock.elapsedRealtime() - linkStart
                val endpoint = RouteSentinel.endpointFor(profile)
                val route = if (endpoint != null) {
                    runCatching {
                        RouteSentinel.check(
                            endpoints = listOf(endpoint),
                            timeoutMs = 8_000L,
                            probe = port::routeProbe,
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
        reconnectRound < 2 && !pausedForOffline && !isPhysicallyOffline()

    /**
     * Time since the last confirmed network change, or [Long.MAX_VALUE] when none was seen.
     */
    private fun msSinceNetworkChange(nowElapsedMs: Long): Long =
        if (lastNetworkChangeAtElapsedMs < 0L) Long.MAX_VALUE else nowElapsedMs - lastNetworkChangeAtElapsedMs
}
