package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.engine.EngineEvent
import com.veldario.vpn.core.engine.EngineHello
import com.veldario.vpn.core.engine.EngineNetwork
import com.veldario.vpn.core.engine.TrafficTotals
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.EntryReach
import com.veldario.vpn.core.vpn.RouteCheckOutcome
import com.veldario.vpn.core.vpn.VpnEngine
import com.veldario.vpn.platform.Context

/**
 * The slice of the engine service the desktop connection needs.
 */
interface DesktopEnginePort {
    fun isReachable(): Boolean
    fun eventsAttached(): Boolean
    fun hello(): EngineHello?
    fun networkStatus(): EngineNetwork?
    fun tunnelTotals(): TrafficTotals?
    fun holdKillSwitch(allowLan: Boolean)
    fun releaseKillSwitch(allowLan: Boolean)
    /**
     * The attempt is bounded by timeoutMs; the Boolean reports whether it connected.
     */
    fun directConnect(host: String, port: Int, timeoutMs: Long): Boolean

    /** Reach probe of an entry host; defaults to [EntryReach.Unjudged]. */
    fun probeEntry(host: String, port: Int, tlsServerName: String?, timeoutMs: Long): EntryReach =
        EntryReach.Unjudged

    /**
     * Closing the returned handle ends delivery of events to this listener.
     */
    fun subscribe(listener: (EngineEvent) -> Unit): AutoCloseable
    val tunnel: VpnEngine

    fun activeCoreId(): String?

    fun closeOrphanTunCores(): Int

    /** Number of route checks whose native call has not returned yet. */
    fun routeCheckCallsInFlight(): Int

    fun checkRoute(
        context: Context,
        profile: VpnProfile,
        onNativeCallDone: () -> Unit,
    ): RouteCheckOutcome
}
