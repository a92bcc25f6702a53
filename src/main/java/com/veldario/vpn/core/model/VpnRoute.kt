/*
 * Holds one serializable route endpoint; its text form shows the port but only presence flags for
 * the other fields.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VpnRoute(
    val host: String,
    val port: Int,
    val transport: String,
    val sni: String? = null,
    val path: String? = null,
    val rowTag: String? = null,
) {
    /**
     * Host and transport count as present only when not blank, so a whitespace-only host prints
     * false.
     */
    override fun toString(): String =
        "VpnRoute(" +
            "hostPresent=${host.isNotBlank()}, " +
            "port=$port, " +
            "transportPresent=${transport.isNotBlank()}, " +
            "sniPresent=${sni.isPresent()}, " +
            "pathPresent=${path.isPresent()}, " +
            "rowTagPresent=${rowTag.isPresent()}" +
        ")"
}
