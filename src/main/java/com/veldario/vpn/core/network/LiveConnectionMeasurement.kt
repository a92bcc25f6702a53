/*
 * Holds one live-connection reading; every value except the session duration is nullable and may
 * be missing.
 */
package com.veldario.vpn.core.network

data class LiveConnectionMeasurement(
    val pingMillis: Long?,
    val downloadBytesPerSecond: Long?,
    val uploadBytesPerSecond: Long?,
    val sessionDurationMillis: Long,
    val totalRxBytes: Long?,
    val totalTxBytes: Long?,
    val sessionRxBytes: Long?,
    val sessionTxBytes: Long?,
)
