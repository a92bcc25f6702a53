package com.veldario.vpn.desktop.vpn

/**
 * Spots a system sleep from a heartbeat that should come every [heartbeatMs]: when the time
 * since the previous beat is longer than that by more than [toleranceMs], on either clock, the
 * machine was asleep (or frozen) in between.
 */
class SleepResumeDetector(
    private val heartbeatMs: Long,
    private val toleranceMs: Long,
) {
    private var lastMonotonicMs = -1L
    private var lastWallMs = -1L

    /** Forgets the previous beat; the next [observe] only sets the baseline. */
    fun reset() {
        lastMonotonicMs = -1L
        lastWallMs = -1L
    }

    /** Records a beat; returns the gap in ms since the previous beat when it shows a sleep, else null. */
    fun observe(monotonicMs: Long, wallMs: Long): Long? {
        val first = lastMonotonicMs < 0L
        val gap = maxOf(monotonicMs - lastMonotonicMs, wallMs - lastWallMs)
        lastMonotonicMs = monotonicMs
        lastWallMs = wallMs
        if (first) return null
        return gap.takeIf { it > heartbeatMs + toleranceMs }
    }
}
