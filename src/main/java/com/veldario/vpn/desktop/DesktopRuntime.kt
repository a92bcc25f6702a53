/*
 * Builds the one desktop runtime for the process: the companion's start sets up the app context,
 * the log file and a series of best-effort reporting, inbox and font services, then returns a
 * shared instance that holds the preferences and the repository. Callers then make a view model
 * with createViewModel and pass it to startBackground. startBackground subscribes to engine events
 * to keep NetworkInfo current, registers the VPN service and supervisor, and may resume a
 * connection. startBackground reads vm.update.locked, so the view model must exist before it is
 * called.
 */
package com.veldario.vpn.desktop

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.AutoReports
import com.veldario.vpn.core.bugreport.BugReportOutbox
import com.veldario.vpn.core.data.AppCrashReporter
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.data.VeldarioRepositoryFactory
import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.data.SubscriptionMirrors
import com.veldario.vpn.core.engine.EngineNetwork
import com.veldario.vpn.core.engine.EngineRuntime
import com.veldario.vpn.core.supportinbox.SupportInbox
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.desktop.vpn.DesktopVpnService
import com.veldario.vpn.desktop.vpn.DesktopVpnSupervisorHost
import com.veldario.vpn.platform.AppContext
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.NetworkInfo
import com.veldario.vpn.platform.OsInfo
import com.veldario.vpn.ui.bugreport.AutoReportSender
import com.veldario.vpn.ui.bugreport.sharedOutbox
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.theme.AppFonts
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from start, which caches one per process.
 */
class DesktopRuntime private constructor(
    val context: Context,
) {
    /**
     * These fields are built eagerly when start constructs the runtime, and each takes the context
     * that start has already passed to AppContext.init.
     */
    val preferences: LocalAppPreferences = DataStoreLocalAppPreferences(context)
    val repository: VeldarioRepository = VeldarioRepositoryFactory.create(context)
    val desktopPreferences: DesktopPreferences = DesktopPreferences.get(context)

    /**
     * Each call returns a new view model that shares this runtime's repository and preferences;
     * nothing here caches it.
     */
    fun createViewModel(): VeldarioAppViewModel =
        VeldarioAppViewModel(context, repository, preferences)

    /**
     * With a SupervisorJob, a failure in one launched coroutine, such as the event collector or
     * the resume, does not cancel the other children of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun startBackground(vm: VeldarioAppViewModel) {
        // Engine events keep the platform network info current.
        EngineRuntime.client.startEvents()
        scope.launch {
            // Only the "network" and "client.attached" event names are handled, and others fall
            // through the when. A failed status read on attach is swallowed by runCatching, which
            // leaves the previous NetworkInfo in place.
            EngineRuntime.client.events.collect { event ->
                when (event.name) {
                    "network" -> NetworkInfo.update(EngineNetwork.from(event.data))
                    // Re-read the network status once a client attaches.
                    "client.attached" ->
                        runCatching { EngineRuntime.networkStatus() }
                            .onSuccess { NetworkInfo.update(it) }
                }
            }
        }
        // The VPN service and supervisor are registered before any
        // connect-at-start below.
        DesktopVpnService.register()
        DesktopVpnSupervisorHost.start(context, preferences, desktopPreferences)
        // This is called on every start, before the condition is checked, whether or not
        // connectOnStart is set.
        val resumeAfterUpdate = desktopPreferences.takeResumeAfterUpdate()
        // For example, with connectOnStart false but the resume flag true, a connection is still
        // attempted unless the update lock holds.
        if (desktopPreferences.connectOnStart.value || resumeAfterUpdate) {
            // Connect at start honours the update lock.
            if (vm.update.locked) {
                Log.i(TAG, "connect at start skipped: the update lock stands")
            } else {
                // The resume runs on the IO scope, so startBackground returns without waiting for
                // the connection.
                scope.launch { DesktopVpnSupervisorHost.resumeOnStart() }
            }
        }
        Log.i(TAG, "background started")
    }

    /** Shuts down the VPN supervisor host; a failure there is ignored. */
    fun shutdown() {
        runCatching { DesktopVpnSupervisorHost.shutdown() }
        Log.i(TAG, "shutdown")
    }

    companion object {
        private const val TAG = "VeldarioRuntime"

        /**
         * Volatile lets the unsynchronized first read in start see an instance that another thread
         * has published.
         */
        @Volatile
        private var instance: DesktopRuntime? = null

        /**
         * Follows the VPN status snapshots and reports to [ProblemSignals]
         * whenever the tunnel is connected with a verified egress.
         */
        private fun watchHealthyConnections() {
            // This scope is stored nowhere, so the collector runs for the life of the process.
            CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
                VeldarioVpnStatusStore.snapshots.collect { snap ->
                    if (snap.phase == VpnConnectionPhase.Connected && snap.verifiedEgress != null) {
                        ProblemSignals.onHealthyConnection()
                    }
                }
            }
        }

        fun start(): DesktopRuntime {
            // This is double-checked locking: the outer check skips the lock once the instance is
            // set, and the inner check stops two racing callers from building two runtimes.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // AppContext.init comes before the log file and before every service below
                    // that takes appContext.
                    val appContext = Context(AppContext.defaultDataDir())
                    AppContext.init(appContext)
                    Log.logFile = File(appContext.logsDir, "app.log")
                    Log.i(TAG, "${AppBrand.current.nameEn} 3.0.2 (690) on ${OsInfo.label}")
                    // Each startup step is best-effort: a failure in one does
                    // not stop the others.
                    runCatching { DiagnosticReporter.init(appContext) }
                    runCatching { SubscriptionMirrors.init(appContext) }
                    runCatching { DiagnosticReporter.flush() }
                    runCatching { AppCrashReporter.install(appContext, null) }
                    // The bug report outbox and the support inbox start at launch.
                    runCatching { BugReportOutbox.startBackgroundDrain(sharedOutbox(appContext)) }
                    runCatching { SupportInbox.start(appContext) }
                    runCatching { appContext.preloadPreferences() }
                    // Fonts are loaded up front.
                    runCatching { AppFonts.warmUp() }
                    // Automatic reports go through the shared outbox; a crash
                    // from the previous run is raised now.
                    runCatching {
                        val autoReporter = AutoReportSender(appContext, { sharedOutbox(appContext) })
                        AutoReports.attach(autoReporter::send)
                        AutoReports.raisePreviousCrash(appContext)
                    }
                    runCatching { watchHealthyConnections() }
                    // The instance is assigned only after all the steps have run. If the
                    // constructor throws, instance stays null and a later call to start repeats
                    // the whole setup.
                    DesktopRuntime(appContext).also { instance = it }
                }
            }
        }
    }
}
