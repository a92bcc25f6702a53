/*
 * Holds one route as an address string plus its prefix length.
 */
package com.veldario.vpn.core.vpn

data class TunRoute(val address: String, val prefixLength: Int)
