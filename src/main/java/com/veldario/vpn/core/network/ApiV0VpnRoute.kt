/*
 * Serializable route whose string form shows only the port and presence flags, never the host,
 * transport, sni or path text.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiV0VpnRoute(
    val host: String,
    val port: Int,
    val transport: String,
    val sni: String? = null,
    val path: String? = null,
) {
    /**
     * Logging this route prints flags instead of the values: a blank host gives hostPresent=false,
     * and sni and path go through isPresent().
     */
    override fun toString(): String {
        return "ApiV0VpnRoute(" +
            "hostPresent=${host.isNotBlank()}, " +
            "port=$port, " +
            "transportPresent=${transport.isNotBlank()}, " +
            "sniPresent=${sni.isPresent()}, " +
            "pathPresent=${path.isPresent()}" +
            ")"
    }
}
