package com.veldario.vpn.desktop.vpn

/**
 * The service's two time sources: a monotonic one for scheduling and timeouts, and the wall clock
 * for recorded timestamps.
 */
interface ServiceClock {
    /** Monotonic milliseconds; only differences between two readings mean anything. */
    fun elapsedRealtime(): Long

    /** Wall-clock epoch milliseconds. */
    fun currentTimeMillis(): Long

    /** The process clocks. */
    object Real : ServiceClock {
        override fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000L
        override fun currentTimeMillis(): Long = System.currentTimeMillis()
    }
}
