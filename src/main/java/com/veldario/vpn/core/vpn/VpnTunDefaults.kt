package com.veldario.vpn.core.vpn

/**
 * Default TUN parameters for the VPN service.
 *
 * TCP MSS clamping to [tcpMaxSeg] is turned off by [tcpMaxSegClampEnabled].
 */
object VpnTunDefaults {
    /** TUN addresses: IPv4 /30 and IPv6 /126. */
    val addresses: List<TunAddress> = listOf(
        TunAddress(address = "10.10.14.1", prefixLength = 30),
        TunAddress(address = "fd00:6865:786f::1", prefixLength = 126)
    )

    /** Default routes for IPv4 and IPv6. */
    val routes: List<TunRoute> = listOf(
        TunRoute(address = "0.0.0.0", prefixLength = 0),
        TunRoute(address = "::", prefixLength = 0)
    )

    /** Remote DNS-over-HTTPS servers. */
    val dnsServers: List<String> = listOf(
        "https://1.1.1.1/dns-query",
        "https://8.8.8.8/dns-query"
    )

    /** Direct DNS servers over local TCP. */
    val directDnsServers: List<String> = listOf(
        "tcp+local://8.8.8.8",
        "tcp+local://1.1.1.1"
    )

    /** Sentinel DNS addresses handed to the VPN builder. */
    const val sentinelDnsV4 = "10.10.14.2"
    /**
     * Both sentinels sit inside the TUN /30 and /126 subnets, next to the interface addresses.
     */
    const val sentinelDnsV6 = "fd00:6865:786f::2"

    val builderDnsServers: List<String> = listOf(sentinelDnsV4, sentinelDnsV6)

    /**
     * 1280 is the IPv6 minimum link MTU.
     */
    const val mtu = 1280
    /**
     * 1240 is the 1280 MTU less 40 bytes of IPv4 and TCP headers.
     */
    const val tcpMaxSeg = 1240
    const val tcpMaxSegClampEnabled = false
}
