/*
 * Pairs two separate flags: whether to accept the network, and whether to redial.
 */
package com.veldario.vpn.core.vpn

data class UnderlyingNetworkDecision(val accept: Boolean, val shouldRedial: Boolean)
