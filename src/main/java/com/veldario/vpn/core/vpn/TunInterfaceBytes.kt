/*
 * Pairs a received byte count with a transmitted byte count, both Long.
 */
package com.veldario.vpn.core.vpn

data class TunInterfaceBytes(val rxBytes: Long, val txBytes: Long)
