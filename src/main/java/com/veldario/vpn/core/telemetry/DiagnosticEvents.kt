/*
 * Lists the eventType strings the diagnostic pipeline accepts. `AppDiagnosticEventFactory` trims
 * and lowercases an incoming type and keeps it only if it appears in `ALL`; otherwise it
 * substitutes `OTHER`.
 */
package com.veldario.vpn.core.telemetry

/**
 * Canonical `AppDiagnosticEvent.eventType` values.
 */
object DiagnosticEvents {
    const val CONNECT_ERROR = "connect_error"
    const val PROXY_START_ERROR = "proxy_start_error"
    const val TUNNEL_DROP = "tunnel_drop"
    const val DNS_FAILURE = "dns_failure"
    const val IMPORT_FAILURE = "import_failure"
    const val SUBSCRIPTION_FETCH_ERROR = "subscription_fetch_error"
    const val UPDATE_FAILURE = "update_failure"
    const val ROOT_BLOCKED = "root_blocked"
    const val PERMISSION_DENIED = "permission_denied"
    const val API_ERROR = "api_error"
    const val BUG_REPORT = "bug_report"
    const val CRASH = "crash"
    const val ANR = "anr"
    const val FORCE_UPDATE_SKIPPED = "force_update_skipped"

    /** Fallback when no specific code fits. */
    const val OTHER = "other"

    /**
     * Every constant meant to be reported must be listed here, including `OTHER`. A constant
     * declared above but left out of this set becomes "other" when an event is built.
     */
    val ALL: Set<String> = setOf(
        CONNECT_ERROR,
        PROXY_START_ERROR,
        TUNNEL_DROP,
        DNS_FAILURE,
        IMPORT_FAILURE,
        SUBSCRIPTION_FETCH_ERROR,
        UPDATE_FAILURE,
        ROOT_BLOCKED,
        PERMISSION_DENIED,
        API_ERROR,
        BUG_REPORT,
        CRASH,
        ANR,
        FORCE_UPDATE_SKIPPED,
        OTHER,
    )
}
