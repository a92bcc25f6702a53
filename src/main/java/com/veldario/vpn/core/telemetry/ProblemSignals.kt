package com.veldario.vpn.core.telemetry

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Turns repeated failures into one [Active] problem that the connect page offers as a
 * one-click report. Counters are in memory only; a healthy connection or a network change
 * starts them over, and a dismissed kind stays quiet until the next healthy connection.
 */
object ProblemSignals {
    enum class Kind { ConnectFails, NoTraffic, Engine, SubscriptionFetch }

    /** [detail] is the redacted `key=value; ...` detail of the last failure, if any. */
    data class Active(val kind: Kind, val detail: String?)

    private const val FAILED_ROUNDS = 3
    private const val FAILED_FETCHES = 3
    private const val ENGINE_ERRORS = 2
    private const val NO_TRAFFIC_ERRORS = 2

    private val _active = MutableStateFlow<Active?>(null)
    val active: StateFlow<Active?> = _active.asStateFlow()

    private var failedRounds = 0
    private var failedFetches = 0
    private var engineErrors = 0
    private var noTrafficErrors = 0
    private var connectedUnverified = false
    private val dismissed = mutableSetOf<Kind>()

    /** A whole dial round failed while the device had a network. */
    @Synchronized
    fun onFailedRound(detail: String?) {
        connectedUnverified = false
        if (++failedRounds >= FAILED_ROUNDS) raise(Kind.ConnectFails, detail)
    }

    /** The tunnel came up; traffic is not verified yet. */
    @Synchronized
    fun onConnected() {
        failedRounds = 0
        engineErrors = 0
        connectedUnverified = true
        clear(Kind.ConnectFails, Kind.Engine)
    }

    /** Connected with a verified egress: every connection-side problem is over. */
    @Synchronized
    fun onHealthyConnection() {
        failedRounds = 0
        engineErrors = 0
        noTrafficErrors = 0
        connectedUnverified = false
        dismissed.removeAll(listOf(Kind.ConnectFails, Kind.NoTraffic, Kind.Engine))
        clear(Kind.ConnectFails, Kind.NoTraffic, Kind.Engine)
    }

    /** Failures seen on the previous network say nothing about the new one. */
    @Synchronized
    fun onNetworkChanged() {
        failedRounds = 0
        noTrafficErrors = 0
        clear(Kind.ConnectFails, Kind.NoTraffic)
    }

    /** One subscription refresh pass ended; [ok] when at least one source was fetched. */
    @Synchronized
    fun onSubscriptionFetch(ok: Boolean) {
        if (ok) {
            failedFetches = 0
            dismissed.remove(Kind.SubscriptionFetch)
            clear(Kind.SubscriptionFetch)
        } else if (++failedFetches >= FAILED_FETCHES) {
            raise(Kind.SubscriptionFetch, null)
        }
    }

    /** Every diagnostic event; the engine and no-traffic kinds are read from its reason. */
    @Synchronized
    fun onDiagnostic(eventType: String, message: String?, detail: String?) {
        val bucket = FailureBucket.of(message)
        when {
            eventType == DiagnosticEvents.PROXY_START_ERROR || bucket == "core_not_running" ->
                if (++engineErrors >= ENGINE_ERRORS) raise(Kind.Engine, detail)
            connectedUnverified && (bucket == "no_traffic" || bucket == "no_downlink" ||
                eventType == DiagnosticEvents.DNS_FAILURE) ->
                if (++noTrafficErrors >= NO_TRAFFIC_ERRORS) raise(Kind.NoTraffic, detail)
        }
    }

    /** Hides the current problem; its kind stays quiet until it is cleared by success. */
    @Synchronized
    fun dismiss() {
        _active.value?.let { dismissed += it.kind }
        _active.value = null
    }

    private fun raise(kind: Kind, detail: String?) {
        if (kind in dismissed) return
        _active.value = Active(kind, detail)
    }

    private fun clear(vararg kinds: Kind) {
        if (_active.value?.kind in kinds) _active.value = null
    }
}
