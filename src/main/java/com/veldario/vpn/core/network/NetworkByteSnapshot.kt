/*
 * Captures received and sent byte counts at one moment, with their source.
 */
package com.veldario.vpn.core.network

data class NetworkByteSnapshot(
    val timestampMillis: Long,
    val rxBytes: Long,
    val txBytes: Long,
    val source: NetworkByteSource = NetworkByteSource.Injected
)
