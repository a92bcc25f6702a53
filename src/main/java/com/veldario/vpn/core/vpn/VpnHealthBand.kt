package com.veldario.vpn.core.vpn

/**
 * Coarse, reason-free liveness band.
 */
enum class VpnHealthBand {
    /**
     * Declared from best to worst, so reordering changes ordinal and compareTo.
     */
    HEALTHY,
    DEGRADED,
    DEAD
}
