package com.veldario.vpn.desktop.vpn

import androidx.compose.runtime.internal.StabilityInferred
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.telemetry.DiagnosticRouteDetail
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.platform.Log
import com.veldario.vpn.ui.copy.Copy
import java.util.concurrent.TimeUnit

@StabilityInferred(parameters = 0)
class DesktopVpnService internal constructor(private val deps: DesktopVpnDeps) : DesktopVpnSupervisorHost.Lifecycle {

    /** Whether the engine's kill-switch blackhole is currently held for this service. */
    private var killSwitchHeld = false

    /**
     * Releases the kill-switch blackhole if it is held (or always when [force] is set).
     * A release the engine does not confirm is retried in the background.
     */
    private fun releaseBlackhole(force: Boolean = false) {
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
            if (!released && attempt < 3) retryKillSwitchRelease(attempt + 1)
        }, 2_000L)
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
                forProfile = profile,
                detail = current.reason,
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
            "tunnel core stopped by the engine (${VeldarioRedactor.redact(reason.orEmpty()).take(80)})",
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
                }, 3_000L)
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
            event = "tunnel_drop", level = "warning", stage = "engine_unavailable",
            route = DiagnosticRouteDetail.of(profile),
        )
        DiagnosticReporter.flush() // send the drop report before waiting on the engine
        VeldarioVpnStatusStore.reconnecting(
            forProfile = profile,
            detail = "engine_unavailable",
            killSwitchArmed = killSwitchHeld,
        )
        if (wasLive) notifyConnectionLost(profile)
        // Give up if the engine does not come back in time; a plan that was validated
        // before gets the longer wait.
        val timeoutMs = if (planValidatedOnce) 120_000L else 20_000L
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
            clock.elapsedRealtime() + 10_000L,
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
                routeName = profile.label,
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
                profileName = profile.label,
                snapshot = snapshot,
                notice = notice,
                language = language,
            )
            deps.toastSink(toast)
        }
    }
}
