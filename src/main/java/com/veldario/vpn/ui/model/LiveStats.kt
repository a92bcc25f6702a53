package com.veldario.vpn.ui.model

import androidx.compose.runtime.Immutable

/**
 * Connection telemetry. Each value is null when it isn't available.
 */
@Immutable
data class LiveStats(
    val downloadBytesPerSecond: Long?,
    val uploadBytesPerSecond: Long?,
    val pingMillis: Long?,
    val connectedAtMillis: Long?,
    val sessionDownloadedBytes: Long?,
    val sessionUploadedBytes: Long?,
)
