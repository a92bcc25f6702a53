package com.veldario.vpn.core.vpn

/** A local address assigned to the TUN interface. */
data class TunAddress(val address: String, val prefixLength: Int)
