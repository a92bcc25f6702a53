/*
 * Decides whether a newly available network is adopted and should trigger a redial, and whether a
 * lost network is the one in use.
 */
package com.veldario.vpn.core.vpn

object VpnUnderlyingNetworkPolicy {
    fun onAvailable(
        previousHandle: Long?,
        newHandle: Long,
        hasVpnTransport: Boolean,
        hasActiveProfile: Boolean
    ): UnderlyingNetworkDecision {
        if (hasVpnTransport) {
            return UnderlyingNetworkDecision(
                accept = false,
                shouldRedial = false
            )
        }
        // A first network, where the previous handle is null, is accepted without redial.
        return UnderlyingNetworkDecision(
            accept = true,
            shouldRedial = hasActiveProfile &&
                previousHandle != null &&
                previousHandle != newHandle
        )
    }

    /**
     * Losses of networks other than the active one are ignored.
     */
    fun shouldHandleLoss(activeHandle: Long?, lostHandle: Long): Boolean =
        activeHandle != null && activeHandle == lostHandle
}
