package com.veldario.vpn.core.vpn

/**
 * A connect request may publish its result only if no newer request changed the generation
 * in the meantime.
 */
internal object VpnConnectArbiter {
    /**
     * Only exact equality publishes: request 5 against current 6 is stale.
     */
    fun shouldPublish(requestGeneration: Int, currentGeneration: Int): Boolean =
        requestGeneration == currentGeneration
}
