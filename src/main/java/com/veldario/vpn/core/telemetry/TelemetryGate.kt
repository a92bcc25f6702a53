package com.veldario.vpn.core.telemetry

import java.net.URI

/**
 * Keeps instrumented runs away from non-local telemetry endpoints: when the [PROPERTY] system
 * property is "off", only loopback endpoints are allowed.
 */
object TelemetryGate {
    const val PROPERTY = "veldario.telemetry"

    val testRun: Boolean
        get() = System.getProperty(PROPERTY) == "off"

    /**
     * An unparsable endpoint, or one with no host, yields null and is refused. `[::1]` covers IPv6
     * hosts returned in brackets.
     */
    fun allows(endpoint: String): Boolean = if (!testRun) true else
        runCatching { URI(endpoint).host }.getOrNull()?.lowercase().let {
            it == "127.0.0.1" || it == "localhost" || it == "[::1]" || it == "::1"
        }
}
