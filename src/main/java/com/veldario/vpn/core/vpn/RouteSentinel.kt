package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.firstVpnQueryValue
import com.veldario.vpn.core.config.parseVpnConfigQueryParamsOrNull
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reachability gate: probes endpoints with a TCP connect and sorts them into
 * reachable, unjudged and pending.
 */
object RouteSentinel {
    // Route transports whose endpoint a TCP connect can judge.
    private val TCP_TRANSPORTS = setOf("tcp", "websocket", "xhttp", "httpupgrade", "h2")

    // Declared networks (from the raw config) that run over TCP. A declared network
    // outside this set leaves the endpoint unjudged.
    private val TCP_NETWORKS: Set<String> = setOf(
        "tcp", "raw",
        "ws", "websocket",
        "h2", "http",
        "httpupgrade",
        "xhttp", "splithttp",
        "grpc",
    )

    private const val DNS_GRACE_MS = 3_000L
    private const val RANKED_POLL_MS = 50L
    private const val MIN_ADDRESS_BUDGET_MS = 2_000L

    /**
     * Null when a TCP connect can't judge this profile; a config that declares no network is still
     * accepted.
     */
    fun endpointFor(profile: VpnProfile): Pair<String, Int>? {
        val route = profile.route
        if (route.host.isBlank() || route.port !in 1..65535) return null
        val tcpProtocol = when (profile.protocol) {
            VpnProtocol.VlessReality, VpnProtocol.VlessWsCdn,
            VpnProtocol.TrojanTls, VpnProtocol.Vmess, VpnProtocol.Shadowsocks -> true
            else -> false
        }
        if (!tcpProtocol || route.transport.lowercase(Locale.ROOT) !in TCP_TRANSPORTS) return null
        // A non-TCP network declared in the raw config can't be judged by a TCP connect.
        val declaredNet = declaredNetwork(profile.rawConfig)
        if (declaredNet != null && declaredNet !in TCP_NETWORKS) return null
        return route.host to route.port
    }

    /**
     * The network declared by the first vless:// or trojan:// URI in the raw config,
     * lowercased, or null when none is declared. An alpn listing h3 is reported as "h3".
     */
    internal fun declaredNetwork(rawConfig: String?): String? {
        val raw = rawConfig?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Prefer a line that is itself a vless:// or trojan:// link; otherwise let
        // XrayConfig pick the first supported URI out of the config body.
        val uri = raw.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("vless://", ignoreCase = true) || it.startsWith("trojan://", ignoreCase = true) }
            ?: runCatching { XrayConfig.firstSupportedXrayUri(raw) }.getOrNull()
            ?: return null
        val scheme = uri.substringBefore(":").lowercase(Locale.ROOT)
        if (scheme != "vless" && scheme != "trojan") return null
        // The query runs from the first '?' to the '#'; a URI without '?' gives an empty query.
        val q = parseVpnConfigQueryParamsOrNull(uri.substringAfter("?", "").substringBefore("#")) ?: return null
        // alpn is checked before the nominal network type.
        val alpn = firstVpnQueryValue(q, "alpn")?.lowercase(Locale.ROOT).orEmpty()
        // Substring test on the whole alpn value, so "h2,h3" yields "h3".
        if ("h3" in alpn) return "h3"
        return firstVpnQueryValue(q, "type", "network")?.lowercase(Locale.ROOT)
    }

    fun isIpLiteral(host: String): Boolean {
        val h = host.trim().removePrefix("[").removeSuffix("]")
        if (h.isEmpty()) return false
        // Anything with a colon is treated as IPv6: hex digits, colons and dots only.
        if (':' in h) {
            return h.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }
        }
        val parts = h.split('.')
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all { it.isDigit() } && part.toInt() <= 255
        }
    }

    /**
     * The host lookup sits outside runCatching, so UnknownHostException reaches check(), which
     * reports that endpoint as unjudged rather than failed.
     */
    fun tcpConnect(protectSocket: ((Socket) -> Boolean)?): (host: String, port: Int, timeoutMs: Long) -> Boolean = { host, port, timeoutMs ->
        // Try IPv4 addresses first. Every address but the last gets a bounded slice of
        // the deadline, so an early failure doesn't use up the budget; the last address
        // gets whatever remains.
        val addresses = InetAddress.getAllByName(host).sortedBy { if (it is Inet4Address) 0 else 1 }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        var ok = false
        for ((i, addr) in addresses.withIndex()) {
            val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (remaining <= 0) break
            // Example: timeoutMs 3000 with two addresses gives the first min(3000, max(1500,
            // 2000)) = 2000 ms and the last about 1000 ms; timeoutMs 10000 gives the first 5000
            // ms.
            val budget = if (i == addresses.lastIndex) remaining
                else minOf(remaining, maxOf(timeoutMs / 2, MIN_ADDRESS_BUDGET_MS))
            ok = runCatching {
                Socket().use { socket ->
                    runCatching { socket.reuseAddress }
                    // Runs before connect so it covers this socket's connection; a throwing
                    // callback is ignored and the connect still goes ahead.
                    protectSocket?.let { protect -> runCatching { protect(socket) } }
                    // A zero timeout would mean no timeout at all, hence the floor of 1 ms.
                    socket.connect(InetSocketAddress(addr, port), budget.toInt().coerceAtLeast(1))
                    true
                }
            }.getOrDefault(false)
            if (ok) break
        }
        ok
    }

    /**
     * Outcome of [check]:
     * [reachable] — connected successfully;
     * [unjudged] — endpoints the probe could not decide on (hostname not resolvable,
     * or no answer within the wait);
     * [pending] — endpoints still open behind the first reachable one (ranked mode only).
     */
    data class Result(
        val reachable: Set<Pair<String, Int>>,
        val unjudged: Set<Pair<String, Int>>,
        val pending: Set<Pair<String, Int>> = emptySet(),
    ) {
        /** Reachable plus unjudged endpoints. */
        val admitted: Set<Pair<String, Int>> get() = reachable + unjudged
    }

    /**
     * Probes every valid, distinct endpoint on its own daemon thread and waits at most
     * timeoutMs + [DNS_GRACE_MS].
     *
     * With [ranked], the wait ends as soon as the earliest endpoint (in list order) that
     * has not failed has connected; endpoints still open before it are reported as
     * unjudged, those after it as pending.
     *
     * With [stopOnFirstReachable], the wait ends at the first success or once all probes
     * have finished.
     */
    fun check(
        endpoints: List<Pair<String, Int>>,
        timeoutMs: Long,
        stopOnFirstReachable: Boolean = false,
        ranked: Boolean = false,
        connect: (host: String, port: Int, timeoutMs: Long) -> Boolean,
    ): Result {
        val targets = endpoints
            .filter { (host, port) -> host.isNotBlank() && port in 1..65535 }
            .distinct()
        // No threads are started and nothing is waited on.
        if (targets.isEmpty()) return Result(emptySet(), emptySet())
        val successes = ConcurrentHashMap.newKeySet<Pair<String, Int>>()
        val settled = ConcurrentHashMap.newKeySet<Pair<String, Int>>()
        val unresolved = ConcurrentHashMap.newKeySet<Pair<String, Int>>()
        val allDone = CountDownLatch(targets.size)
        val firstSuccess = CountDownLatch(1)
        for (endpoint in targets) {
            Thread {
                try {
                    val ok = try {
                        connect(endpoint.first, endpoint.second, timeoutMs)
                    } catch (e: UnknownHostException) {
                        // Recorded separately so an unresolvable host counts as unjudged, not as a
                        // failure.
                        unresolved.add(endpoint)
                        false
                    } catch (e: Exception) {
                        false
                    }
                    if (ok) {
                        successes.add(endpoint)
                        firstSuccess.countDown()
                    }
                    // Added to settled only after a success is recorded, so the ranked loop never
                    // sees a connected endpoint as settled but not yet successful, which it would
                    // treat as failed.
                    settled.add(endpoint)
                } finally {
                    // In finally so the latch still drops if connect throws something other than
                    // an Exception.
                    allDone.countDown()
                }
            }.apply { isDaemon = true }.start()
        }
        // tcpConnect starts its deadline only after the lookup, so the wait adds the grace period,
        // e.g. 5000 ms becomes 8000 ms.
        val reportWait = timeoutMs + DNS_GRACE_MS
        if (ranked) {
            val deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(reportWait)
            while (System.nanoTime() < deadlineNs) {
                // An interrupted await counts as not drained, and polling goes on until the
                // deadline.
                val drained = runCatching { allDone.await(RANKED_POLL_MS, TimeUnit.MILLISECONDS) }.getOrDefault(false)
                if (drained) break
                // The earliest endpoint that hasn't failed decides: once it has connected,
                // no endpoint ranked above it is left to wait for.
                val decided = targets.firstOrNull { !(it in settled && it !in successes) }
                    ?.let { it in successes }
                    ?: true
                if (decided) break
            }
            // Probe threads keep running after return, so the result works from snapshots of the
            // shared sets.
            val reachable = successes.toSet()
            val open = targets.filter { it !in settled && it !in reachable }
            val firstReachable = targets.indexOfFirst { it in reachable }
            // With no reachable endpoint, firstReachable is -1 and every open endpoint lands in
            // above, so it is reported as unjudged.
            val (above, below) = open.partition { firstReachable < 0 || targets.indexOf(it) < firstReachable }
            return Result(reachable, unresolved.toSet() - reachable + above, below.toSet())
        }
        if (stopOnFirstReachable) {
            // Release the first-success wait once the whole batch has finished.
            Thread {
                runCatching { allDone.await(reportWait, TimeUnit.MILLISECONDS) }
                firstSuccess.countDown()
            }.apply {
                isDaemon = true
            }.start()
            runCatching { firstSuccess.await(reportWait, TimeUnit.MILLISECONDS) }
        } else {
            runCatching { allDone.await(reportWait, TimeUnit.MILLISECONDS) }
        }
        val reachable = successes.toSet()
        // Once a success ends the wait early, unfinished probes are not counted as unjudged.
        val pending = if (stopOnFirstReachable && reachable.isNotEmpty()) {
            emptySet()
        } else {
            targets.toSet() - settled
        }
        return Result(reachable, unresolved.toSet() + pending - reachable)
    }
}
