package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Immutable

/**
 * One throughput sample: bytes-per-second in each direction, stamped with the
 * moment [atMillis] it was taken.
 */
@Immutable
data class ThroughputSample(
    val atMillis: Long,
    val downBytesPerSecond: Long,
    val upBytesPerSecond: Long,
)
