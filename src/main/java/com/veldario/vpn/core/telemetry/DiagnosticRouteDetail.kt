package com.veldario.vpn.core.telemetry

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.ui.report.TechnicalDetails

/**
 * Builds the bounded, redacted `detail=` string attached to a diagnostic
 * event, so the node and transport of an attempt can be told apart without
 * shipping raw profile data.
 *
 * The free-text node label is routed through [VeldarioRedactor] and clamped
 * to [MAX_ROUTE] characters. The result is a `key=value; key=value` string;
 * `;` and newlines in the label are replaced so a label cannot splice extra
 * fields into it. `method=` is `<network>/<security>` (e.g. `ws/tls`).
 */
object DiagnosticRouteDetail {
    private const val MAX_ROUTE = 80

    /** Returns null when no profile is selected, so the caller attaches no detail. */
    fun of(profile: VpnProfile?): String? {
        if (profile == null) return null
        // Redaction runs before the separator replacement and the clamp, so the 80-character cap
        // counts the redacted text.
        val route = VeldarioRedactor.redact(profile.label)
            // `;` separates the fields of this string and a newline would
            // break the line it is written into.
            .replace(';', ',')
            .replace('\n', ' ')
            .trim()
            .take(MAX_ROUTE)
            .ifBlank { "?" }
        // Surrounding spaces and case are dropped, so " WS " becomes "ws". A blank transport is
        // reported as "tcp".
        val network = profile.route.transport.trim().lowercase().ifBlank { "tcp" }
        val security = security(profile)
        // A port outside 1..65535, such as 0, prints "?". The string always has three fields, e.g.
        // "route=Node A; method=ws/tls; port=443".
        val port = profile.route.port.takeIf { it in 1..65535 }?.toString() ?: "?"
        return "route=$route; method=$network/$security; port=$port"
    }

    // Prefer the config's own declared stream security; fall back to a coarse
    // protocol-derived guess only when it is absent or unparsable.
    private fun security(profile: VpnProfile): String =
        runCatching { TechnicalDetails.linkSecurity(profile.rawConfig) }.getOrNull()
            ?: when (profile.protocol) {
                // Reached only when linkSecurity throws or returns null.
                VpnProtocol.VlessReality -> "reality"
                VpnProtocol.TrojanTls, VpnProtocol.VlessWsCdn -> "tls"
                else -> "unknown"
            }
}
