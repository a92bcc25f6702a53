/*
 * Adapts the desktop engine port to a shared engine runtime and native bindings, delegating most
 * calls to EngineRuntime, ActiveTunnel, RouteCheckProbe or the Lanledor probe. Reachability and
 * hello turn failures into false or null, so closeOrphanTunCores returns 0 when the engine cannot
 * be reached. subscribe connects a listener to the client's event flow on an IO scope, and the
 * returned handle cancels that scope.
 */
package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.engine.ActiveTunnel
import com.veldario.vpn.core.engine.EngineClient
import com.veldario.vpn.core.engine.EngineCoreInfo
import com.veldario.vpn.core.engine.EngineEvent
import com.veldario.vpn.core.engine.EngineException
import com.veldario.vpn.core.engine.EngineHello
import com.veldario.vpn.core.engine.EngineNetwork
import com.veldario.vpn.core.engine.EngineRuntime
import com.veldario.vpn.core.engine.TrafficTotals
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.EntryReach
import com.veldario.vpn.core.vpn.RouteCheckOutcome
import com.veldario.vpn.core.vpn.RouteCheckProbe
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.core.vpn.XrayLanleDorEngine
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log

import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import lanledor.CoreCallbackHandler
import lanledor.CoreController
import lanledor.Lanledor

class EngineServicePort(
    override val tunnel: VpnEngine = XrayLanleDorEngine(),
) : DesktopEnginePort {

    private val client: EngineClient get() = EngineRuntime.client

    override fun activeCoreId(): String? = ActiveTunnel.coreId

    override fun holdKillSwitch(allowLan: Boolean) {
        EngineRuntime.killSwitch(true, allowLan)
    }

    override fun releaseKillSwitch(allowLan: Boolean) {
        EngineRuntime.killSwitch(false, allowLan)
    }

    override fun isReachable(): Boolean = runCatching { EngineRuntime.hello() }.isSuccess

    /**
     * Reports the client's reachable flag rather than sending a fresh hello as isReachable does.
     */
    override fun eventsAttached(): Boolean = client.reachable.value

    override fun hello(): EngineHello? = runCatching { EngineRuntime.hello() }.getOrNull()

    /**
     * Closes each TUN core the engine lists other than the active one. A close that throws is
     * ignored but is still counted in the returned number.
     */
    override fun closeOrphanTunCores(): Int {
        val hello = hello() ?: return 0
        val ours = activeCoreId()
        val orphans = orphanTunCores(hello, ours)
        orphans.forEach { info ->
            runCatching { CoreController(info.coreId, NoCallbacks).close() }
        }
        if (orphans.isNotEmpty()) Log.w(TAG, "closed ${orphans.size} orphaned tun core(s)")
        return orphans.size
    }

    override fun networkStatus(): EngineNetwork? = runCatching { EngineRuntime.networkStatus() }.getOrNull()

    override fun subscribe(listener: (EngineEvent) -> Unit): AutoCloseable {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // UNDISPATCHED runs the coroutine on the calling thread up to its first suspension, so
        // collection has already begun when startEvents is called below.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // A failing listener must not stop the event stream.
            client.events.collect { event -> runCatching { listener(event) } }
        }
        client.startEvents()
        // Closing cancels only this scope and its collector; startEvents is not undone here.
        return AutoCloseable { scope.cancel() }
    }

    override fun directConnect(host: String, port: Int, timeoutMs: Long): Boolean {
        // Only engine errors whose code or message matches NAME_FAILURE become
        // UnknownHostException. Other engine errors are rethrown unchanged, and a completed probe
        // returns its ok flag.
        val probe = try {
            Lanledor.probeTcp(host, port, timeoutMs)
        } catch (error: EngineException) {
            // Name resolution failures surface as UnknownHostException.
            if (NAME_FAILURE.containsMatchIn(error.code) || NAME_FAILURE.containsMatchIn(error.message ?: "")) {
                throw UnknownHostException(host)
            }
            throw error
        }
        return probe.ok
    }

    /**
     * Unlike directConnect, this passes any probe exception through untouched and forwards the
     * optional TLS server name. The ok flag and error text go to EntryReach.of.
     */
    override fun probeEntry(host: String, port: Int, tlsServerName: String?, timeoutMs: Long): EntryReach {
        val probe = Lanledor.probeTcp(host, port, timeoutMs, tlsServerName)
        return EntryReach.of(probe.ok, probe.error)
    }

    override fun checkRoute(context: Context, profile: VpnProfile, onNativeCallDone: () -> Unit): RouteCheckOutcome =
        RouteCheckProbe.run(context, profile, onNativeCallDone)

    override fun routeCheckCallsInFlight(): Int = RouteCheckProbe.nativeCallsInFlight.get()

    override fun tunnelTotals(): TrafficTotals? = ActiveTunnel.trafficTotals()

    /**
     * Answers 0 to every callback. It is used here only to build a controller for closing an
     * orphan core.
     */
    private object NoCallbacks : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(status: Long, message: String?): Long = 0
    }

    private companion object {
        const val TAG = "VeldarioVpn"
        /**
         * The patterns match case-insensitively as substrings, so a message such as "DNS lookup
         * failed" counts as a name failure.
         */
        val NAME_FAILURE = Regex("no such host|resolve|dns|nxdomain", RegexOption.IGNORE_CASE)
    }
}

/**
 * The engine's TUN cores other than [activeCoreId]: left running by an earlier session of this
 * client, they hold the TUN device and are closed at reconcile.
 */
internal fun orphanTunCores(hello: EngineHello, activeCoreId: String?): List<EngineCoreInfo> =
    hello.cores.filter { it.tun && it.coreId != activeCoreId }
