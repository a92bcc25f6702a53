/*
 * Immutable pair of Long totals, one per direction: uplink and downlink.
 */
package com.veldario.vpn.core.engine

data class TrafficTotals(val uplink: Long, val downlink: Long)
