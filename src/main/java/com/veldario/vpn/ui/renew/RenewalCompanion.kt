package com.veldario.vpn.ui.renew

import androidx.lifecycle.viewModelScope
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.platform.SystemClock
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.ShellOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Lookup and registration share this key, so each view model keeps one companion, closed when it
 * clears.
 */
private const val RenewalCompanionKey = "veldario.renewal.companion"

/** The view model's [RenewalCompanion], created and registered as a closeable on first use. */
val VeldarioAppViewModel.renewalCompanion: RenewalCompanion
    get() = getCloseable<RenewalCompanion>(RenewalCompanionKey)
        ?: RenewalCompanion(viewModelScope).also { addCloseable(RenewalCompanionKey, it) }

/**
 * Owns the RenewHandoff-companion state machine.
 *
 * The check runs in the companion's own scope, so it keeps running after the sheet is
 * dismissed. The sheet is treated throughout as a way *to see* the check, never as something
 * that owns it.
 *
 * Lifecycle the companion drives:
 *
 *  1. [begin] is called → state `Away`, the subscription's current state snapshotted as the
 *     baseline.
 *  2. Once `awaitingRenewalReturn` goes false → `Checking`: the dashboard is read until a
 *     verdict appears or the check window runs out.
 *  3. Renewed → the detector's verdict drives `Renewed`; nothing found → `NotYet` (or
 *     `Watching` when quiet), with "Check again" re-running the same path and the watch poll
 *     following a renewal that has not shown up yet.
 *
 * Retries and polling go through [VeldarioAppViewModel.repository] directly.
 */
@Stable
class RenewalCompanion(private val scope: CoroutineScope) : AutoCloseable {
    var stage: RenewalStage by mutableStateOf(RenewalStage.Idle)
        private set

    var target: RenewalTarget? by mutableStateOf(null)
        private set

    var result: RenewalResult? by mutableStateOf(null)
        private set

    /**
     * Set by [onSheetDismissed] while checking: the check carries on without reopening the sheet
     * and, if nothing is found, rests on `Watching` instead of `NotYet`. Cleared when a late
     * verdict arrives, so it still gets the `Renewed` celebration.
     */
    private var quiet = false

    private var job: Job? = null

    /** Whether a check or watch is pending for the target subscription or one of its siblings in [ids]. */
    fun waitingFor(ids: Collection<String>): Boolean {
        val watched = target ?: return false
        return stage in WAITING_STAGES && (watched.subscriptionId in ids || watched.siblingIds.any { it in ids })
    }

    /** Which subscription id this companion is currently speaking about, if any. */
    fun speaksFor(subscriptionId: String?): Boolean {
        val watched = target ?: return false
        if (stage !in SPEAKING_STAGES) return false
        // A null id matches whatever target is set.
        return subscriptionId == null || subscriptionId == watched.subscriptionId || subscriptionId in watched.siblingIds
    }

    fun begin(vm: VeldarioAppViewModel, subscription: Subscription?, siblingIds: Set<String> = emptySet()) {
        job?.cancel()
        result = null
        quiet = false
        if (subscription == null) {
            stage = RenewalStage.Idle
            target = null
            return
        }
        // A pending check for the same subscription keeps its original baseline.
        val kept =
            target?.takeIf {
                // The old baseline is kept only while a check is still pending; after Renewed or
                // Idle a fresh baseline is taken.
                it.subscriptionId == subscription.id && (stage in WAITING_STAGES || stage == RenewalStage.Away)
            }
        target =
            kept
                ?: RenewalTarget(
                    subscriptionId = subscription.id,
                    siblingIds = siblingIds + subscription.id,
                    baseline = RenewalDetector.baseline(subscription),
                )
        stage = RenewalStage.Away
        job =
            scope.launch {
                // This suspends until the flag reads false and returns at once if it already does.
                snapshotFlow { vm.awaitingRenewalReturn }.first { away -> !away }
                check(vm)
            }
    }

    /** Re-runs the same check path. Only valid once there is a target to compare against. */
    fun checkAgain(vm: VeldarioAppViewModel) {
        if (target == null) return
        job?.cancel()
        quiet = false
        job =
            scope.launch {
                check(vm)
            }
    }

    /**
     * The sheet went away. What that means depends on where the check had got to.
     *
     *  - `Checking`: do NOT cancel. The check keeps running quietly and, if it lands on
     *    "renewed", [celebrate] reopens the sheet on RenewHandoff.
     *  - `NotYet`: the watch poll is already running, so the resting state becomes `Watching`.
     *  - `Renewed`: swiping it away IS acknowledging it.
     */
    fun onSheetDismissed() {
        when (stage) {
            RenewalStage.Checking -> quiet = true
            RenewalStage.NotYet -> stage = RenewalStage.Watching
            RenewalStage.Renewed -> acknowledge()
            else -> Unit
        }
    }

    /** The verdict is acknowledged and the companion forgets it. */
    fun acknowledge() {
        job?.cancel()
        job = null
        stage = RenewalStage.Idle
        result = null
        target = null
        quiet = false
    }

    /**
     * Only the running job is stopped here; the stage, target and result are left unchanged.
     */
    override fun close() {
        job?.cancel()
    }

    /** Pure verdict read over the given dashboard. */
    internal fun detect(dashboard: DashboardState?): RenewalResult? {
        val dash = dashboard ?: return null
        val watched = target ?: return null
        return RenewalDetector.find(watched, dash.subscriptions)
    }

    private suspend fun check(vm: VeldarioAppViewModel) {
        stage = RenewalStage.Checking
        // A quiet check does not force the sheet open.
        if (!quiet) openSheet(vm, waitIfBusy = false)
        val startedAt = SystemClock.uptimeMillis()
        // Dashboard before the refresh; a later, different dashboard means the refresh has landed.
        val baseline = vm.dashboard

        // The renewal may already show in the current dashboard, so it is read before any refresh
        // is started.
        detect(baseline)?.let {
            // Keep the checking pose up briefly even for an immediate verdict.
            holdCheckingPose(startedAt)
            celebrate(vm, it)
            return
        }

        refreshTarget(vm)

        // A null result here means the window ran out with no new dashboard, which is handled the
        // same way as "nothing found".
        val verdict =
            withTimeoutOrNull(CHECK_WINDOW_MS) {
                // The refresh counts as landed on any dashboard that is not the same instance as
                // the baseline, even if its contents are equal, because the comparison is by
                // reference.
                snapshotFlow { vm.dashboard }
                    .mapNotNull { dashboard ->
                        detect(dashboard)?.let { Outcome(it) }
                            ?: dashboard?.takeIf { it !== baseline }?.let { Outcome(null) }
                    }
                    .first()
            }
        holdCheckingPose(startedAt)
        verdict?.result?.let {
            celebrate(vm, it)
            return
        }
        // Nothing found: a quiet check rests on Watching, otherwise the NotYet verdict is shown.
        stage = if (quiet) RenewalStage.Watching else RenewalStage.NotYet

        // Keep watching for a renewal that shows up late.
        val delayed = withTimeoutOrNull(WATCH_WINDOW_MS) { watch(vm) }
        if (delayed == null) {
            // The watch window ran out without a renewal.
            if (stage == RenewalStage.Watching || stage == RenewalStage.NotYet) {
                stage = RenewalStage.Idle
                target = null
            }
            return
        }
        // A late renewal gets the ordinary celebration.
        quiet = false
        celebrate(vm, delayed)
    }

    /** Keeps the Checking pose on screen for at least MIN_CHECKING_MS. */
    private suspend fun holdCheckingPose(startedAt: Long) {
        val elapsed = SystemClock.uptimeMillis() - startedAt
        // Example: if 400 ms have elapsed, this waits a further 800 ms.
        if (elapsed < MIN_CHECKING_MS) delay(MIN_CHECKING_MS - elapsed)
    }

    /** Pulls the watched subscription through the repository and reloads the dashboard. */
    internal suspend fun refreshTarget(vm: VeldarioAppViewModel) {
        val watched = target?.subscriptionId ?: return
        // A failed refresh is swallowed so the dashboard still reloads and the check carries on to
        // its normal verdict.
        runCatching { vm.repository.refreshSubscription(watched) }
        vm.reload()
    }

    private suspend fun watch(vm: VeldarioAppViewModel): RenewalResult {
        return coroutineScope {
            val poller =
                launch {
                    var delayMs = WATCH_POLL_MS
                    while (true) {
                        delay(delayMs)
                        refreshTarget(vm)
                        // The poll interval doubles up to the cap: 90 s, 180 s, 360 s, then 600 s
                        // for every poll after that.
                        delayMs = (delayMs * 2).coerceAtMost(WATCH_POLL_MAX_MS)
                    }
                }
            try {
                snapshotFlow { vm.dashboard }
                    .mapNotNull { detect(it) }
                    .first()
            } finally {
                // The poll loop never ends on its own, and coroutineScope waits for its children,
                // so it must be cancelled here or watch would never return.
                poller.cancel()
            }
        }
    }

    private suspend fun celebrate(vm: VeldarioAppViewModel, found: RenewalResult) {
        result = found
        stage = RenewalStage.Renewed
        openSheet(vm, waitIfBusy = true)
    }

    private suspend fun openSheet(vm: VeldarioAppViewModel, waitIfBusy: Boolean) {
        // Already on screen: nothing to do. Another overlay: wait for it to close only if asked.
        if (vm.overlay is ShellOverlay.RenewHandoff) return
        if (vm.overlay != null) {
            if (!waitIfBusy) return
            snapshotFlow { vm.overlay }.first { it == null }
        }
        vm.navigate(AppDestination.RenewHandoff(target?.subscriptionId))
    }

    /**
     * Wraps the verdict so that "the refresh landed but nothing was found" is a non-null value;
     * mapNotNull drops plain nulls, so without the wrapper the check would wait out the full
     * window instead of settling early.
     */
    private class Outcome(val result: RenewalResult?)

    companion object {
        const val CHECK_WINDOW_MS = 6_000L
        const val MIN_CHECKING_MS = 1_200L
        /**
         * Six hours, that is 21,600,000 ms.
         */
        const val WATCH_WINDOW_MS = 6L * 60 * 60 * 1000
        const val WATCH_POLL_MS = 90_000L
        const val WATCH_POLL_MAX_MS = 10 * 60_000L

        /**
         * Watching is waiting but not speaking, and Renewed is speaking but not waiting.
         */
        private val WAITING_STAGES = setOf(RenewalStage.Checking, RenewalStage.NotYet, RenewalStage.Watching)
        private val SPEAKING_STAGES = setOf(RenewalStage.Checking, RenewalStage.NotYet, RenewalStage.Renewed)

        const val KEY = "veldario.renewal.companion"
    }
}
