/*
 * Turns a byte count over a sampling interval into a kilobits-per-second sample, capped at a
 * maximum.
 */
package com.veldario.vpn.core.vpn

object VpnThroughputMeter {
    const val MAX_PASSIVE_KBPS = 25_000L

    fun sampleKbps(
        deltaBytes: Long,
        intervalMs: Long,
        maxKbps: Long = MAX_PASSIVE_KBPS
    ): Long {
        if (
            intervalMs !in 1_000L..120_000L ||
            deltaBytes <= 0L
        ) {
            return 0L
        }
        // Bytes times 8 over milliseconds gives kbps: 250,000 bytes over 2,000 ms yields 1,000.
        return (deltaBytes * 8L / intervalMs)
                .coerceAtMost(maxKbps)
    }
}
