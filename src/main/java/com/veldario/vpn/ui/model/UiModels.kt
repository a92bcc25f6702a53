/*
 * Masks an IP string for display by keeping two leading IPv6 groups or the first two IPv4 octets;
 * any other input comes back trimmed.
 */
package com.veldario.vpn.ui.model

fun maskIp(ip: String): String {
    val cleaned = ip.trim()
    return when {
        cleaned.contains(':') -> {
            // Dropping empty groups turns "fe80::1" into "fe80:1:…".
            val groups = cleaned.split(':').filter { it.isNotEmpty() }
            "${groups.take(2).joinToString(":")}:…"
        }
        cleaned.count { it == '.' } == 3 -> {
            val parts = cleaned.split('.')
            "${parts[0]}.${parts[1]}.x.x"
        }
        else -> cleaned
    }
}
