package com.veldario.vpn.core.vpn

/**
 * Both arguments are ignored; no input can make this return true.
 */
object VpnEgressFailoverPolicy {

    /** Egress failover is disabled: never fails over, whatever the inputs. */
    fun shouldFailOver(reason: String, hasUntriedSibling: Boolean): Boolean =
        false
}
