package com.veldario.vpn.core.vpn

import java.net.Socket
import java.util.Random

/**
 * Bare-bones "is the local network link itself up?" probe.
 *
 * Probes a mixed anchor set (foreign and domestic hosts) through [RouteSentinel] and reports
 * [State.Online] as soon as any single target is reachable. With strictPrivateDns, a run in
 * which every hostname target was left unjudged (e.g. it failed to resolve) reports
 * [State.Unknown] instead of [State.Offline], so a DNS-layer failure is not taken as evidence
 * of a dead link.
 */
object LocalLinkReachability {

    enum class State { Online, Offline, Unknown }

    /**
     * @param strictPrivateDns When true, a result where all hostname targets stayed unjudged
     * is reported as [State.Unknown] rather than [State.Offline].
     */
    fun check(
        protectSocket: ((Socket) -> Boolean)? = null,
        strictPrivateDns: Boolean = false,
    ): State =
        classify(probeTargets(), LOCAL_LINK_PROBE_TIMEOUT_MS, strictPrivateDns,
            RouteSentinel.tcpConnect(protectSocket))

    /** Boolean shorthand for [check]: only [State.Online] counts as reachable. */
    fun reachable(protectSocket: ((Socket) -> Boolean)? = null, strictPrivateDns: Boolean = false): Boolean =
        check(protectSocket, strictPrivateDns) == State.Online

    /** [classify] with an injected connect op at the production timeout. */
    fun checkWith(
        connect: (String, Int, Long) -> Boolean,
        strictPrivateDns: Boolean = false,
    ): State = classify(probeTargets(), LOCAL_LINK_PROBE_TIMEOUT_MS, strictPrivateDns, connect)

    /**
     * One-confirm classification over a mixed anchor set, reported as [State].
     * Any reachable target gives [State.Online]. Otherwise, with strictPrivateDns and every
     * hostname target unjudged, the result is [State.Unknown]; in all other cases it is
     * [State.Offline]. An empty target list is [State.Unknown].
     */
    internal fun classify(
        targets: List<Pair<String, Int>>,
        timeoutMs: Long,
        strictPrivateDns: Boolean,
        connect: (String, Int, Long) -> Boolean,
    ): State {
        // An empty list gives no evidence either way, so it is Unknown without any probe.
        if (targets.isEmpty()) return State.Unknown
        val r = RouteSentinel.check(targets, timeoutMs, true, connect = connect)
        if (r.reachable.isNotEmpty()) return State.Online
        val probeable = targets.filterNot { (t, _) -> RouteSentinel.isIpLiteral(t) }
        // all() is true on an empty list: targets made only of IP literals give Unknown under
        // strictPrivateDns.
        val nothingProbeable = probeable.all { it in r.unjudged }
        return if (strictPrivateDns && nothingProbeable) State.Unknown else State.Offline
    }

    /** Two shuffled foreign anchors + two shuffled domestic hostnames, shuffled together:
     * both link classes are sampled every probe, and which hosts are consulted varies. */
    internal fun probeTargets(random: Random = Random()): List<Pair<String, Int>> {
        // Taking 2 of 3 from each list gives 4 targets per run, at most one of them an IP literal.
        val foreign = FOREIGN_ANCHORS.shuffled(random).take(2)
        val domestic = DOMESTIC_ANCHORS.shuffled(random).take(2)
        // The final shuffle varies list order between runs.
        return (foreign + domestic).shuffled(random)
    }

    internal val FOREIGN_ANCHORS: List<Pair<String, Int>> = listOf(
        "1.1.1.1" to 443,
        "connectivitycheck.gstatic.com" to 443,
        "www.microsoft.com" to 443,
    )

    internal val DOMESTIC_ANCHORS: List<Pair<String, Int>> = listOf(
        "www.aparat.com" to 443,
        "www.digikala.com" to 443,
        "www.shaparak.ir" to 443,
    )

    /**
     * Passed as the per-target timeout to every connect call.
     */
    private const val LOCAL_LINK_PROBE_TIMEOUT_MS = 3_000L
}
