package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.data.activeProfileOrFirst
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.ConnectFailureLog
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.VpnProfileHandoff
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class DesktopVpnService(
    private val deps: DesktopVpnDeps,
) : DesktopVpnSupervisorHost.Lifecycle {
    internal lateinit var appPreferences: LocalAppPreferences

    internal var activeProfile: VpnProfile? = null
    @Volatile
    internal var userWantsConnection = false

    private var reconnectRound = 0
    private var waitingProfile: VpnProfile? = null
    private var pickLastDialAtElapsedMs = 0L

    private var selectedLocationLabel = ""

    internal lateinit var mainHandler: ServiceHandler
    private lateinit var engineWorker: ExecutorService

    /**
     * This field is volatile because engineWorker tasks read it off the service thread to detect
     * stale work.
     */
    @Volatile
    private var generation = 0            // инвалидация устаревших задач
    @Volatile
    private var planProfiles: List<VpnProfile> = emptyList()
    private var selectedSubscriptionId = ""
    private var selectedServiceGroupId = ""

    private var quicBlockAttempts = 0
    @Volatile
    private var forceBlockQuicThisSession = false
    @Volatile
    private var lastAdaptiveSwitchAtMs = 0L

    private lateinit var preferenceScope: CoroutineScope

    private lateinit var engine: VpnEngine
    private lateinit var clock: ServiceClock
    private lateinit var applicationContext: Context
    private lateinit var port: DesktopEnginePort
    private lateinit var failureLog: ConnectFailureLog
    private var engineSubscription: AutoCloseable? = null
    private var destroyed = false
    private var planValidatedOnce = false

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
        // If subscribing fails, the service keeps running without engine events and
        // engineSubscription stays null.
        engineSubscription = runCatching {
            port.subscribe(::onEngineEvent)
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
        return runCatching { resumed.get(10_000L, TimeUnit.MILLISECONDS) }.getOrDefault(false)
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
            runCatching { done.get(8_000L, TimeUnit.MILLISECONDS) }
        }
        runCatching {
            engineWorker.awaitTermination(8_000L, TimeUnit.MILLISECONDS)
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
        }, 4_000L)
    }

    private fun resumeFromStore(reason: String): Boolean {
        // An unreadable store counts as having no snapshot.
        val snapshot = runCatching { planStore.load() }.getOrNull() ?: return false
        if (!snapshot.userWantsConnection || snapshot.profiles.isEmpty()) return false
        val resumeProfile = snapshot.activeProfileOrFirst() ?: return false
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
}
