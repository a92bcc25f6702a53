/*
 * Gathers in one constructor-injected holder what the desktop connection runs on: the engine port,
 * a plan store supplier, a handler, executors, a clock, a thread starter, a dispatcher and context
 * callbacks. The production factory wires each field to real services: single-thread executors for
 * engine work, the watchdog and pings, a cached pool for probes, and Dispatchers.IO for preference
 * work. Every thread it creates is a daemon, so none of them keeps the JVM alive on exit. The
 * default exit IP check reads the local proxy info each time it runs, not once when the holder is
 * built.
 */
package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.AppBroadcastSync
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.data.VpnPlanStore
import com.veldario.vpn.core.data.VpnPlanStoreProvider
import com.veldario.vpn.core.vpn.DeviceTier
import com.veldario.vpn.core.vpn.DeviceTierClassifier
import com.veldario.vpn.core.vpn.VpnEgressVerifier
import com.veldario.vpn.core.vpn.VpnLocalProxy
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.DesktopNotifier

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The engine and scheduling surfaces the desktop connection is built on, kept in one holder.
 */
internal class DesktopVpnDeps(
    val port: DesktopEnginePort,
    val planStore: () -> VpnPlanStore,
    val mainHandler: ServiceHandler,
    val engineWorker: ExecutorService,
    val probeExecutor: ExecutorService,
    val watchdogExecutor: ScheduledExecutorService,
    val pingExecutor: ScheduledExecutorService,
    val clock: ServiceClock,
    val startThread: (name: String, block: () -> Unit) -> Unit,
    val preferenceDispatcher: CoroutineDispatcher,
    val initReporters: (Context) -> Unit,
    val onVpnConnected: (Context) -> Unit,
    val toastSink: (DesktopNotifier.Toast) -> Unit,
    val deviceTier: (Context) -> DeviceTier,
    /** Re-verifies the exit IP through the local proxy. */
    val exitIpCheck: () -> VpnEgressVerifier.Result = {
        VpnEgressVerifier.verifyThroughProxy(VpnLocalProxy.info)
    },
) {
    companion object {
        /**
         * Each call builds a new engine port, handler and set of executors, none shared with
         * holders from earlier calls.
         */
        fun production(context: Context): DesktopVpnDeps {
            // The plan store lambda captures this application context and asks the provider on
            // every call, not once at build time.
            val app = context.applicationContext
            val port = EngineServicePort()
            return DesktopVpnDeps(
                port = port,
                planStore = { VpnPlanStoreProvider.get(app) },
                mainHandler = ExecutorServiceHandler("veldario-vpn-service"),
                engineWorker = Executors.newSingleThreadExecutor(daemon("veldario-vpn-engine")),
                probeExecutor = Executors.newCachedThreadPool(daemon("veldario-vpn-probe")),
                watchdogExecutor = Executors.newSingleThreadScheduledExecutor(daemon("veldario-vpn-watchdog")),
                pingExecutor = Executors.newSingleThreadScheduledExecutor(daemon("veldario-vpn-ping")),
                clock = ServiceClock.Real,
                startThread = { name, block -> Thread({ block() }, name).apply { isDaemon = true }.start() },
                preferenceDispatcher = Dispatchers.IO,
                initReporters = { context ->
                    ConfigHealthReporter.init(context)
                },
                onVpnConnected = { AppBroadcastSync.onVpnConnected(it) },
                toastSink = { toast -> DesktopNotifier.post(toast) },
                deviceTier = { DeviceTierClassifier.fromContext(it) },
            )
        }

        /**
         * All threads from one factory share the same name, so the cached probe pool's workers
         * can't be told apart by name.
         */
        private fun daemon(name: String): ThreadFactory = ThreadFactory { r ->
            Thread(r, name).apply { isDaemon = true }
        }
    }
}
