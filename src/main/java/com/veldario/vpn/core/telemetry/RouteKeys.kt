package com.veldario.vpn.core.telemetry

import com.veldario.vpn.core.model.VpnRoute

/**
 * Builds the composite `extra` that keys a route beyond `host|port|protocol|transport`.
 * Host-header parts are added only for host-routed transports (those in [HOST_ROUTED]).
 */
object RouteKeys {

    private val HOST_ROUTED = setOf(
        "websocket", "ws", "xhttp", "splithttp", "httpupgrade", "h2", "http",
    )

    private const val MAX_PART = 96

    /** `extra` tail: `|sni|path` for host-routed transports, and `|t:tag` for a tagged row. */
    fun extra(route: VpnRoute): String {
        // Pipes become underscores so the key still splits at its first `|` and a tag cannot add
        // fields.
        val tag = route.rowTag?.trim().orEmpty().replace('|', '_').take(MAX_PART)
        val edge = edgeExtra(route)
        return if (tag.isEmpty()) edge else "$edge|t:$tag"
    }

    private fun edgeExtra(route: VpnRoute): String {
        // Matching ignores case and surrounding spaces, so "WS " counts as host-routed.
        if (route.transport.trim().lowercase() !in HOST_ROUTED) return ""
        val sni = route.sni?.trim()?.lowercase().orEmpty().replace('|', '_').take(MAX_PART)
        val path = route.path?.trim().orEmpty().replace('|', '_').take(MAX_PART)
        // When both are empty a tagged row ends in just `|t:tag`. For example, sni "A.b", path
        // "/ws" and tag "x" give `|a.b|/ws|t:x`.
        return if (sni.isEmpty() && path.isEmpty()) "" else "|$sni|$path"
    }

    fun of(host: String, port: Int, protocol: String, transport: String, extra: String = ""): String =
        "$host|$port|$protocol|$transport$extra"

    /** Stored transport field: the transport followed by its `extra` suffix. */
    fun storedTransport(transport: String, extra: String): String =
        transport + extra

    /** Transport portion of a stored key — strips everything from the first `|` on. */
    fun plainTransport(stored: String): String =
        stored.substringBefore('|')

    /** The suffix of a stored key from the first `|` on, or "" when none. */
    fun storedExtra(stored: String): String {
        val i = stored.indexOf('|')
        return if (i < 0) "" else stored.substring(i)
    }
}
