package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.VpnProfile

/**
 * Optional queries have defaults, so an engine must implement only name, isAvailable, start and
 * stop.
 */
interface VpnEngine {
    val name: String
    fun isAvailable(): Boolean
    fun start(profile: VpnProfile, options: VpnStartOptions = VpnStartOptions()): VpnStartResult
    fun stop()

    /**
     * Whether the engine is currently running. Default false for engines
     * that don't expose a check.
     */
    fun isRunning(): Boolean = false

    /**
     * Delay measured against the given url, or -1 on failure. Default -1 =
     * unsupported.
     */
    fun measureDelay(url: String): Long = -1L

    /**
     * Traffic counter [direction] for the outbound handler [tag], or 0 when
     * unavailable. Default 0 = unsupported.
     */
    fun queryStats(tag: String, direction: String): Long = 0L
}
