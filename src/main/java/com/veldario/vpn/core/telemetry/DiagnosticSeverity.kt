package com.veldario.vpn.core.telemetry

// Severity vocabulary for diagnostic events; ALL is the closed set of valid values.
object DiagnosticSeverity {
    const val DEBUG = "debug"
    const val INFO = "info"
    const val WARNING = "warning"
    const val ERROR = "error"
    const val FATAL = "fatal"

    /**
     * A severity string is valid only if it is in this set.
     */
    val ALL: Set<String> = setOf(DEBUG, INFO, WARNING, ERROR, FATAL)
}
