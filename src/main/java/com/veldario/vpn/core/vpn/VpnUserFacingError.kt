/*
 * Maps a failure reason to one of six fixed messages by searching its lowercased text for
 * keywords.
 */
package com.veldario.vpn.core.vpn

/** Maps failure reasons to fixed user-facing messages. */
object VpnUserFacingError {
    fun forReason(reason: String): String {
        val normalized = reason.lowercase()
        // Checks run in order and the first match wins, so "dns timeout" gives the DNS message.
        // Padding both sides with spaces lets " ws " match "ws" as a whole word even at either end
        // of the reason.
        return when {
            "dns" in normalized || "resolve" in normalized ->
                "DNS lookup failed. Check the CDN hostname and network, then try again."
            "tls" in normalized || "certificate" in normalized || "sni" in normalized ->
                "TLS verification failed. Check the CDN host and SNI settings."
            "websocket" in normalized || " ws " in " $normalized " || "path" in normalized ->
                "The CDN transport path was rejected. Check the host and path settings."
            "auth" in normalized || "unauthorized" in normalized || "credential" in normalized ->
                "The server rejected authentication. Refresh or re-import this configuration."
            "network" in normalized || "timeout" in normalized ->
                "The network could not reach this server. Check connectivity and try again."
            else ->
                "Connection stopped after repeated failures. Check this server and try again."
        }
    }
}
