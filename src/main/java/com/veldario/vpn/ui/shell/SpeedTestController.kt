package com.veldario.vpn.ui.shell

import com.veldario.vpn.ui.screens.SpeedTestMode

/** Routes per country measured in a full speed test. */
const val MANUAL_SPEED_ROUTES_PER_COUNTRY = 2

/** Latency samples per server in ping and full speed tests. */
const val MANUAL_LATENCY_SAMPLES = 3

/** Picks the speed-test limits for the given mode and scope. */
fun speedTestSettings(
    full: Boolean,
    mode: SpeedTestMode = SpeedTestMode.Speed,
): SpeedTestSettings = when {
    // Latency-only sweep of the complete server set with several samples. No download.
    mode == SpeedTestMode.Ping -> SpeedTestSettings(
        topNPerLocation = Int.MAX_VALUE,
        maxThroughputProbes = 0,
        passTimeoutMillis = 300_000L,
        latencySamples = MANUAL_LATENCY_SAMPLES,
    )
    // Full run: no limit on throughput probes, several routes per country.
    full -> SpeedTestSettings(
        topNPerLocation = MANUAL_SPEED_ROUTES_PER_COUNTRY,
        maxThroughputProbes = Int.MAX_VALUE,
        passTimeoutMillis = 300_000L,
        latencySamples = MANUAL_LATENCY_SAMPLES,
    )
    // Quick run: one route per country and a bounded number of probes.
    else -> SpeedTestSettings(
        topNPerLocation = 1,
        maxThroughputProbes = 8,
        passTimeoutMillis = 60_000L,
    )
}
