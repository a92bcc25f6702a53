/*
 * Holds fixed eventType strings for connection attempts and outcomes, session drops and
 * reconnects, throttling, failover, throughput, upload and latency samples, probe results, TUN
 * checks and edge pings, all as compile-time constants.
 */
package com.veldario.vpn.core.telemetry

/**
 * Canonical `AppDiagnosticEvent.eventType` values for config-health and network-condition telemetry.
 */
object ConfigHealthEvents {
    /**
     * Values are lowercase snake_case, the same form `AppDiagnosticEventFactory` trims and
     * lowercases an eventType into.
     */
    const val CONNECT_ATTEMPT = "connect_attempt"
    const val CONNECT_SUCCESS = "connect_success"
    const val CONNECT_FAILURE = "connect_failure"
    const val PING_UNREACHABLE = "ping_unreachable"
    const val MID_SESSION_DROP = "mid_session_drop"
    const val RECONNECT = "reconnect"
    const val THROTTLED = "throttled"
    const val DEGRADED_FAILOVER = "degraded_failover"

    // Throughput sample and TUN verification.
    const val THROUGHPUT_SAMPLE = "throughput_sample"
    const val TUN_VERIFIED = "tun_verified"

    const val UPLOAD_SAMPLE = "upload_sample"

    // Probe outcomes.
    const val PROBE_OK = "probe_ok"
    const val PROBE_FAIL = "probe_fail"
    const val PROBE_UNVERIFIED = "probe_unverified"

    const val LATENCY_SAMPLE = "latency_sample"

    const val EDGE_PING = "edge_ping"
}
