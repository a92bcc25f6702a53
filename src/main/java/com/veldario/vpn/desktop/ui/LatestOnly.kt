package com.veldario.vpn.desktop.ui

import com.veldario.vpn.platform.Log

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Serializes fire-and-forget updates onto one background executor without letting
 * stale values pile up.
 *
 * Pending values collapse to the most recent one, which is lossless for idempotent
 * "set this state" operations.
 *
 * Concurrency: [submit] only touches an [AtomicReference] + [AtomicBoolean]; at most
 * one drain is queued at a time, so [apply] runs strictly serially.
 */
internal class LatestOnly<T : Any>(
    private val executor: Executor,
    private val apply: (T) -> Unit,
) {
    private val pending = AtomicReference<T?>(null)
    private val scheduled = AtomicBoolean(false)
    @Volatile
    private var applied: T? = null

    /** Queues [value]; a value equal to the last one applied is skipped when drained. */
    fun submit(value: T) {
        // The value is set before the flag check, so a running drain's loop test sees it.
        pending.set(value)
        if (scheduled.compareAndSet(false, true)) executor.execute(::drain)
    }

    private fun drain() {
        do {
            val next = pending.getAndSet(null)
            // Uses equals, so a value equal to the last applied one is dropped.
            if (next != null && next != applied) {
                runCatching { apply(next) }
                    .onFailure { Log.w(TAG, "tray update failed: ${it.javaClass.simpleName}") }
                // Recorded even if apply failed, so resubmitting that same value is skipped.
                applied = next
            }
            // Cleared before the pending re-check, so a submit landing in between is never
            // stranded.
            scheduled.set(false)
            // A submit() may have landed while the flag was still set; take the
            // drain back if a value is pending and nobody else has scheduled one.
        } while (pending.get() != null && scheduled.compareAndSet(false, true))
    }

    private companion object {
        const val TAG = "VeldarioTray"
    }
}
