package com.veldario.vpn.core.vpn

/**
 * Classifies a connect failure from the failure log and the local-link probe
 * into the [ConnectFailureKind] the user is shown.
 *
 * Priority: [SubscriptionEnded] > [NoInternet] > blocking-shaped [OperatorBlocking]
 * > [ServerProblem]. Pure, no Android deps.
 */
object ConnectFailureClassifier {
    /** The blocking pattern needs at least this many distinct blocking-shaped routes. */
    const val MIN_ROUTES_FOR_BLOCKING = 2

    /** Share of the failure log that must be blocking-shaped (no-traffic /
     *  handshake-drop) for the pattern to read as operator blocking. */
    const val BLOCKING_SHARE = 2.0 / 3.0

    /** Outcome of one failed route. */
    enum class Outcome { NoTraffic, Handshake, Refused, Engine, Other }

    /**
     * Maps a free-text route failure reason to an [Outcome]. Order matters: the
     * auth and data-plane markers win over the generic transport words they
     * co-occur with ("…bulk_stall… timeout" is NoTraffic, not Handshake).
     */
    fun outcomeOf(reason: String): Outcome {
        val r = reason.lowercase()
        // The first matching branch wins, and the checks are plain substring tests. For example,
        // "no_tun_downlink" also contains "tun_", but it yields NoTraffic because that branch
        // comes before Engine.
        return when {
            "auth" in r || "unauthorized" in r || "credential" in r ||
                "refused" in r || "certificate" in r || "http_4" in r ->
                Outcome.Refused
            "no_traffic" in r || "validation" in r || "bulk_stall" in r ||
                "dead_data" in r || "no_tun_downlink" in r || "stall" in r ->
                Outcome.NoTraffic
            "handshake" in r || "timeout" in r || "reset" in r ||
                "unreachable" in r || "route_check" in r || "eof" in r ->
                Outcome.Handshake
            "engine" in r || "launch" in r || "tun_" in r ->
                Outcome.Engine
            else -> Outcome.Other
        }
    }

    fun classify(
        localLinkOk: Boolean,
        subscriptionEnded: Boolean,
        failures: List<Pair<String, Outcome>>,
    ): ConnectFailure {
        // Counts distinct route ids, not entries. Failures on routes a, a, b give 2.
        val routesTried = failures.map { it.first }.distinct().size
        // Branch order is the priority. An ended subscription hides a down link, and a down link
        // hides any blocking pattern.
        val kind = when {
            subscriptionEnded -> ConnectFailureKind.SubscriptionEnded
            !localLinkOk -> ConnectFailureKind.NoInternet
            isBlockingPattern(failures) -> ConnectFailureKind.OperatorBlocking
            else -> ConnectFailureKind.ServerProblem
        }
        return ConnectFailure(kind = kind, routesTried = routesTried)
    }

    /** An ended account overrides whatever kind the failure was classified as. */
    fun withAccount(failure: ConnectFailure?, accountEnded: Boolean): ConnectFailure? =
        when {
            // A null failure stays null even for an ended account. `copy` keeps routesTried.
            failure == null -> null
            accountEnded -> failure.copy(
                kind = ConnectFailureKind.SubscriptionEnded,
            )
            else -> failure
        }

    private fun isBlockingPattern(
        failures: List<Pair<String, Outcome>>,
    ): Boolean {
        // An empty log is never blocking, and the share below never divides by zero.
        if (failures.isEmpty()) return false
        val blocking = failures.filter {
            it.second == Outcome.NoTraffic ||
                it.second == Outcome.Handshake
        }
        val routes = blocking.map { it.first }.distinct().size
        // Example: 4 failures, 3 of them blocking-shaped across 2 routes, gives 0.75 ≥ 0.667, so
        // it is blocking. Blocking-shaped failures confined to one route never qualify, whatever
        // their share.
        return routes >= MIN_ROUTES_FOR_BLOCKING &&
            blocking.size.toDouble() / failures.size >= BLOCKING_SHARE
    }
}
