/*
 * Supplies monotonic millisecond and nanosecond readings measured from when this object is first
 * initialised and shifted by a fixed offset, plus a sleep that does not throw when interrupted.
 */
package com.veldario.vpn.platform

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object SystemClock {

    private val originNanos: Long = System.nanoTime()

    private const val OFFSET_MS: Long = 86_400_000L

    fun elapsedRealtime(): Long = OFFSET_MS + (System.nanoTime() - originNanos) / 1_000_000L

    fun uptimeMillis(): Long = elapsedRealtime()

    fun elapsedRealtimeNanos(): Long = OFFSET_MS * 1_000_000L + (System.nanoTime() - originNanos)

    fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // Setting the flag again lets callers still see that the thread was interrupted.
            Thread.currentThread().interrupt()
        }
    }
}
