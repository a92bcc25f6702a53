package com.veldario.vpn.core.vpn

import kotlin.collections.ArrayDeque

/**
 * Display-only latency smoothing: keep the last [window] recorded probe results and
 * return their minimum, so a single slow reply does not make the displayed ping jump.
 *
 * A sample equal to the previous raw sample is not recorded again; a changed value is
 * recorded even when it equals the current minimum. Failed polls (null or negative)
 * never clear history.
 */
class PingSmoother(private val window: Int = DISPLAY_PING_WINDOW) {
    private val samples = ArrayDeque<Long>()
    private var lastRaw: Long? = null

    /**
     * Record [raw] and return the smoothed display value, or null when there has
     * never been a valid sample. A successful zero remains in history and can be the
     * displayed minimum.
     */
    fun push(raw: Long?): Long? {
        // Duplicates are checked only against the last raw value, not the window. The sequence 40,
        // 40, 50, 40 records 40, 50, 40.
        if (raw != null && raw >= 0 && raw != lastRaw) {
            lastRaw = raw
            samples.addLast(raw)
            // With the default window, samples 30, 80, 90, 70, 60 show 30 until a sixth sample
            // evicts it.
            while (samples.size > window) samples.removeFirst()
        }
        // Null only when there has been no valid sample since creation or the last reset.
        return samples.minOrNull()
    }

    /** Forget history so the next success starts a fresh window. */
    fun reset() {
        samples.clear()
        lastRaw = null
    }

    companion object {
        const val DISPLAY_PING_WINDOW = 5
    }
}
