package com.veldario.vpn.platform

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Coalescing background writer for [FileSharedPreferences]. Persists the current state of each
 * changed [FileSharedPreferences] to disk off the caller's thread.
 *
 * **Coalescing.** A [FileSharedPreferences] is enqueued at most once while it has a pending
 * write; the single background writer then writes its *current* state once. A burst of writes
 * while a write is queued collapses into one write of the latest state. [enqueue] is idempotent
 * via [pending].
 *
 * **Flushing.** [flush] drains the queue; a JVM shutdown hook flushes on exit.
 */
internal object PrefsWriter {
    private val pending: MutableSet<FileSharedPreferences> = ConcurrentHashMap.newKeySet()

    /**
     * One thread runs every write, so two writes never overlap; as a daemon it never keeps the JVM
     * alive.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "veldario-prefs-writer").apply { isDaemon = true }
    }

    init {
        runCatching {
            // Registration throws once shutdown has begun; that failure is ignored.
            Runtime.getRuntime().addShutdownHook(Thread({ flush() }, "veldario-prefs-flush"))
        }
    }

    /** Marks [prefs] as changed and schedules one coalesced disk write of its current state. */
    fun enqueue(prefs: FileSharedPreferences) {
        // Only the caller that adds the entry schedules a task; later calls ride on that pending
        // write.
        if (pending.add(prefs)) {
            writer.execute { drainOne(prefs) }
        }
    }

    private fun drainOne(prefs: FileSharedPreferences) {
        // Remove first: commits that land *during* the write re-add to `pending` and trigger the next run.
        pending.remove(prefs)
        prefs.writeCurrent()
    }

    /** Blocks until the writer has drained everything queued so far, or the timeout passes. */
    fun flush(timeoutMs: Long = 5_000L) {
        // The empty task runs only after everything queued before it; a timeout or interruption is
        // swallowed.
        runCatching { writer.submit { }.get(timeoutMs, TimeUnit.MILLISECONDS) }
    }
}
