package com.veldario.vpn.core.vpn

/** Transports that run over UDP rather than a TCP socket. */
internal object UdpTransports {
    private val UDP = setOf("kcp", "mkcp", "quic", "h3", "hysteria2", "tuic", "wireguard")

    /**
     * Input is trimmed and lowercased first, so " QUIC " counts as UDP; null never matches.
     */
    fun isUdp(transport: String?): Boolean = transport?.trim()?.lowercase() in UDP

    /** Transports that open no TCP endpoint: the UDP ones plus Xdrive. */
    fun hasNoTcpEndpoint(transport: String?): Boolean =
        isUdp(transport) || XdriveTransport.isXdrive(transport)
}
