/*
 * Tells where a byte snapshot's counts came from; snapshots default to Injected.
 */
package com.veldario.vpn.core.network

enum class NetworkByteSource {
    AppUid,
    DeviceTotal,
    Injected
}
