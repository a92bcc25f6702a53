/*
 * Lists the VPN protocols, each bound by @SerialName to a lowercase snake_case string used in
 * serialized form.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VpnProtocol {
    @SerialName("vless_reality")
    VlessReality,

    @SerialName("vless_ws_cdn")
    VlessWsCdn,

    @SerialName("trojan_tls")
    TrojanTls,

    @SerialName("vmess")
    Vmess,

    @SerialName("shadowsocks")
    Shadowsocks,

    @SerialName("wireguard")
    WireGuard,

    /**
     * Matched only by the literal "unknown"; this enum maps no other string to it.
     */
    @SerialName("unknown")
    Unknown,
}
