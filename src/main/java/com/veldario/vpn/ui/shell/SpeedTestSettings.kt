/*
 * Holds the probe limits that speedTestSettings picks per mode for ConfigBenchmarker.
 */
package com.veldario.vpn.ui.shell

data class SpeedTestSettings(
    val topNPerLocation: Int,
    val maxThroughputProbes: Int,
    val passTimeoutMillis: Long,
    val latencySamples: Int = 1,
)
