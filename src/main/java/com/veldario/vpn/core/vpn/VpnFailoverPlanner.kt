/*
 * Groups a server's protocol and transport into a coarse family label, then picks a failover
 * candidate whose family differs from the current one. If every candidate shares the current
 * family, the first candidate is used.
 */
package com.veldario.vpn.core.vpn

import java.util.Locale

object VpnFailoverPlanner {
    /**
     * Checks run in order and the first match wins. For example, "httpupgrade" matches ws_cdn
     * before http, and an unmatched blank transport becomes "tcp".
     */
    fun transportFamily(protocol: String, transport: String): String {
        val normalizedProtocol = protocol.lowercase(Locale.ROOT)
        val normalizedTransport = transport.lowercase(Locale.ROOT)
        return when {
            normalizedProtocol.contains("reality") -> "reality"
            normalizedTransport.contains("xhttp") || normalizedTransport.contains("splithttp") || normalizedProtocol.contains("xhttp") -> "xhttp"
            normalizedTransport.contains("ws") || normalizedTransport.contains("websocket") || normalizedTransport.contains("httpupgrade") || normalizedProtocol.contains("cdn") -> "ws_cdn"
            normalizedTransport.contains("grpc") -> "grpc"
            normalizedTransport.contains("http") || normalizedTransport.contains("h2") -> "http"
            normalizedTransport.contains("quic") -> "quic"
            else -> normalizedTransport.ifBlank { "tcp" }
        }
    }

    /**
     * For example, with current "grpc" and candidate families [grpc, ws_cdn], the second candidate
     * is returned. An empty list returns null.
     */
    fun <T> nextPreferringDifferentTransport(currentFamily: String, candidates: List<T>, familyOf: (T) -> String): T? =
        if (candidates.isEmpty()) null else candidates.firstOrNull { familyOf(it) != currentFamily } ?: candidates.first()
}
