/*
 * Builds the list of technical rows shown for a route from a VpnProfile and Subscription. Each row
 * is a TechnicalField paired with display text, and a row is left out when its source value is
 * missing or blank. The companion's from() fills the rows in a fixed order: protocol, endpoint,
 * transport, security, server name, route name. linkSecurity reads the security mode from the
 * profile's raw link, and protocolName and transportName turn raw values into readable labels.
 */
package com.veldario.vpn.ui.report

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.config.firstVpnQueryValue
import com.veldario.vpn.core.config.parseVpnConfigQueryParamsOrNull
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.vpn.XrayConfig
import com.veldario.vpn.ui.components.uiSafeDisplayText
import java.util.Locale

/**
 * The subset of a route's technical identity shown to the user.
 *
 * Built from a [VpnProfile] + [Subscription] pair. Fields absent from the source profile are simply omitted,
 * never shown as a placeholder.
 */
@Immutable
data class TechnicalDetails(val fields: List<Pair<TechnicalField, String>> = emptyList()) {
    /**
     * Returns the text of the first row with this field, or null when from() left that row out.
     */
    operator fun get(field: TechnicalField): String? = fields.firstOrNull { it.first == field }?.second

    val isEmpty: Boolean get() = fields.isEmpty()

    companion object {
        fun from(profile: VpnProfile?, subscription: Subscription?): TechnicalDetails {
            val protocol = profile?.protocol ?: subscription?.protocol // prefer the imported profile over the subscription when present
            val route = profile?.route ?: subscription?.route
            // A missing route or a whitespace-only host both give an empty string here, and an
            // empty host drops the Endpoint row.
            val host = route?.host?.trim().orEmpty()
            return TechnicalDetails(
                listOfNotNull(
                    protocolName(protocol)?.let { TechnicalField.Protocol to it },
                    when {
                        // The port is only appended when it is in the range 1 to 65535. For
                        // example, port 0 or 70000 falls through to the bare host.
                        host.isEmpty() -> null
                        // IPv6 literals are bracketed before appending the port
                        route != null && route.port in 1..65535 -> TechnicalField.Endpoint to
                            if (host.contains(':')) "[$host]:${route.port}" else "$host:${route.port}"
                        else -> TechnicalField.Endpoint to host
                    },
                    route?.transport?.let { transportName(it) }?.let { TechnicalField.Transport to it },
                    when (linkSecurity(profile?.rawConfig)) {
                        "tls" -> "TLS"
                        "none" -> "None"
                        "reality" -> "REALITY"
                        else -> when {
                            // This fallback runs when the raw link gives no usable security value.
                            // VlessReality and TrojanTls imply their mode; for other protocols, a
                            // non-blank SNI is read as TLS.
                            protocol == VpnProtocol.VlessReality -> "REALITY"
                            protocol == VpnProtocol.TrojanTls -> "TLS"
                            // Empty SNI means "do not show a tls badge" instead of misreporting plaintext.
                            route?.sni.isNullOrBlank() -> null
                            else -> "TLS"
                        }
                    }?.let { TechnicalField.Security to it },
                    route?.sni?.trim().takeUnless { it.isNullOrEmpty() || it.equals(host, ignoreCase = true) }
                        ?.let { TechnicalField.ServerName to it },
                    subscription?.name
                        ?.let { uiSafeDisplayText(it, "") }
                        ?.takeUnless { it.isBlank() }
                        ?.let { TechnicalField.RouteName to it },
                ),
            )
        }

        // Returns "reality", "tls", "none" or null. It reads the security query parameter of a
        // vless or trojan link, and returns null for other schemes, missing text or an unparseable
        // query.
        internal fun linkSecurity(rawConfig: String?): String? {
            val link = rawConfig?.trim()?.takeUnless { it.isEmpty() } ?: return null
            // If extraction throws or finds nothing, the trimmed text itself is treated as the
            // link.
            val uri = runCatching { XrayConfig.firstSupportedXrayUri(link) }.getOrNull() ?: link
            val scheme = uri.substringBefore(":", "").lowercase(Locale.ROOT)
            if (scheme != "vless" && scheme != "trojan") return null
            // Only the text between the first '?' and the following '#' is parsed as the query, so
            // a fragment never leaks into parameter values.
            val query = parseVpnConfigQueryParamsOrNull(uri.substringAfter("?", "").substringBefore("#")) ?: return null
            val security = firstVpnQueryValue(query, "security")?.trim()?.lowercase(Locale.ROOT)
                ?.takeIf { it.isNotEmpty() } ?: if (scheme == "trojan") "tls" else "none"
            // "xtls" is folded into "tls". Any other value, such as "foo", gives null, which sends
            // from() to its protocol and SNI fallback.
            return when (security) {
                "reality" -> "reality"
                "tls", "xtls" -> "tls"
                "none" -> "none"
                else -> null
            }
        }

        // Unknown and null both map to null, so no Protocol row is added.
        fun protocolName(protocol: VpnProtocol?): String? = when (protocol) {
            VpnProtocol.VlessReality -> "VLESS Reality"
            VpnProtocol.VlessWsCdn -> "VLESS WebSocket (CDN)"
            VpnProtocol.TrojanTls -> "Trojan TLS"
            VpnProtocol.Vmess -> "VMess"
            VpnProtocol.Shadowsocks -> "Shadowsocks"
            VpnProtocol.WireGuard -> "WireGuard"
            VpnProtocol.Unknown, null -> null
        }

        // Matching ignores case and surrounding whitespace, and aliases such as "gun" or
        // "splithttp" share one label. An unlisted value such as "meek" comes back as "MEEK", and
        // blank input gives null.
        fun transportName(raw: String): String? {
            val value = raw.trim().lowercase(Locale.US)
            return when {
                value.isEmpty() -> null
                value == "ws" || value == "websocket" -> "WebSocket"
                value == "h2" || value == "http" -> "HTTP/2"
                value == "grpc" || value == "gun" -> "gRPC"
                value == "httpupgrade" -> "HTTPUpgrade"
                value == "xhttp" || value == "splithttp" -> "XHTTP"
                value == "kcp" || value == "mkcp" -> "mKCP"
                value == "quic" -> "QUIC"
                value == "tcp" || value == "raw" -> "TCP"
                else -> value.uppercase(Locale.US)
            }
        }
    }
}
