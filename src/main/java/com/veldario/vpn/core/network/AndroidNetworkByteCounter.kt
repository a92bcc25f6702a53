/*
 * Snapshots the active tunnel's downlink and uplink byte totals tagged AppUid; when the tunnel has
 * no totals, both counts are -1 tagged DeviceTotal.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.core.engine.ActiveTunnel

object AndroidNetworkByteCounter : NetworkByteCounter {
  override fun snapshot(nowMillis: Long): NetworkByteSnapshot {
    val totals = ActiveTunnel.trafficTotals()
      ?: return NetworkByteSnapshot(
        nowMillis,
        -1L,
        -1L,
        NetworkByteSource.DeviceTotal,
      )
    return NetworkByteSnapshot(
      nowMillis,
      totals.downlink,
      totals.uplink,
      NetworkByteSource.AppUid,
    )
  }
}
