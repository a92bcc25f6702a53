package com.veldario.vpn.core.vpn

/**
 * Two-gate downlink classifier.
 *
 * `down` bytes tell whether any data arrived at all; `bestKbps` tells whether
 * traffic is actually wanted. A stall is only suspected when both agree.
 */
internal object VpnDownlinkGate {

    /**
     * `true` when [down] increased by at least [floorBytes] over [lastDown].
     */
    fun progressed(down: Long, lastDown: Long, floorBytes: Long): Boolean =
        down - lastDown >= floorBytes

    /**
     * `true` when traffic is wanted (`bestKbps` at least [minActiveKbps]) yet the
     * downlink did not progress.
     */
    fun suspectedStall(bestKbps: Long, downProgressed: Boolean, minActiveKbps: Long): Boolean =
        bestKbps >= minActiveKbps && !downProgressed
}
