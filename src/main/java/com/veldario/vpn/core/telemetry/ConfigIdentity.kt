/*
 * Derives a short, repeatable key for a VPN profile from its route and label, and keeps the
 * cleaned fields used to build it. `from` trims host and transport and defaults a blank transport
 * to "tcp". It maps the protocol through `serialName` and redacts and caps the label. It then
 * joins the five values with "|" and hashes them with SHA-256. `RouteKeys.extra` is stored
 * alongside, but it is not part of the hash.
 */
package com.veldario.vpn.core.telemetry

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.network.VeldarioRedactor
import java.security.MessageDigest

/** Stable key for one proxy config (host/port/protocol/transport/remark hash). */
data class ConfigIdentity(
    val configKey: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val transport: String,
    val remark: String,
    /** Route-extra identity as built by [RouteKeys.extra]. */
    val routeExtra: String = "",
) {
    companion object {
        private const val MAX_REMARK = 64
        /**
         * Keeps the first 16 hex characters, which is 64 bits of the 256-bit digest.
         */
        private const val CONFIG_KEY_LEN = 16

        /** Builds the identity for a profile; the remark is redacted before hashing and display. */
        fun from(profile: VpnProfile): ConfigIdentity {
            val host = profile.route.host.trim()
            val port = profile.route.port
            val serialName = serialName(profile.protocol)
            val transport = profile.route.transport.trim().ifBlank { "tcp" }
            // The cap applies after redaction, so only the first 64 characters of the cleaned
            // label affect the key.
            val remark = VeldarioRedactor.redact(profile.label).trim().take(MAX_REMARK)
            // Example: host "h", port 443, VlessReality, blank transport, label "Main" gives
            // "h|443|vless_reality|tcp|Main".
            val keyInput = "$host|$port|$serialName|$transport|$remark"
            return ConfigIdentity(
                configKey = sha256(keyInput).take(CONFIG_KEY_LEN),
                host = host,
                port = port,
                protocol = serialName,
                transport = transport,
                remark = remark,
                routeExtra = RouteKeys.extra(profile.route),
            )
        }

        /**
         * The `when` is exhaustive over `VpnProtocol`, so adding an enum constant fails to compile
         * until a name is given here.
         */
        fun serialName(protocol: VpnProtocol): String =
            when (protocol) {
                VpnProtocol.VlessReality -> "vless_reality"
                VpnProtocol.VlessWsCdn -> "vless_ws_cdn"
                VpnProtocol.TrojanTls -> "trojan_tls"
                VpnProtocol.Vmess -> "vmess"
                VpnProtocol.Shadowsocks -> "shadowsocks"
                VpnProtocol.WireGuard -> "wireguard"
                VpnProtocol.Unknown -> "unknown"
            }

        /**
         * Each byte becomes two lowercase hex digits, giving 64 characters; "%02x" prints a
         * negative Byte as its two-digit unsigned form.
         */
        private fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
    }
}
