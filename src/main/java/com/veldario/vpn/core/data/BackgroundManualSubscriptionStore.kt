/*
 * Wraps another ManualSubscriptionStore so that save and clear return at once. The wrapped store
 * is updated later on the writer thread. Only the newest pending list and a clear flag are kept
 * under lock. Each drain takes both, applies the clear before the save, and ignores delegate
 * failures.
 */
package com.veldario.vpn.core.data

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Hands saves and clears to a single daemon writer thread. Loads and JVM shutdown
 * flush the pending write first, waiting at most a bounded time.
 */
internal class BackgroundManualSubscriptionStore(
    private val delegate: ManualSubscriptionStore,
) : ManualSubscriptionStore {
    private val lock = Any()
    private var pending: List<ManualSubscriptionRecord>? = null
    private var pendingClear = false

    private val writer = Executors.newSingleThreadExecutor { task ->
        Thread(task, "veldario-manual-store").apply { isDaemon = true }
    }

    init {
        runCatching {
            Runtime.getRuntime().addShutdownHook(
                Thread({ flush() }, "veldario-manual-store-flush"),
            )
        }
    }

    override fun load(): List<ManualSubscriptionRecord> {
        flush()
        return delegate.load()
    }

    override fun save(records: List<ManualSubscriptionRecord>) {
        synchronized(lock) {
            // A newer save replaces one not yet drained, so several quick saves can reach the
            // delegate as one write.
            pending = records.toList()
        }
        writer.execute(::drain)
    }

    override fun clear() {
        synchronized(lock) {
            pending = null
            pendingClear = true
        }
        writer.execute(::drain)
    }

    fun flush(timeoutMs: Long = 5_000L) {
        runCatching {
            // Queuing a drain behind earlier tasks and waiting for it means earlier work has run.
            // A timeout or failure is swallowed, so load still proceeds.
            writer.submit(Runnable { drain() }).get(timeoutMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun drain() {
        val records: List<ManualSubscriptionRecord>?
        val clear: Boolean
        synchronized(lock) {
            records = pending
            clear = pendingClear
            pending = null
            pendingClear = false
        }
        if (clear) runCatching { delegate.clear() }
        records?.let { snapshot -> runCatching { delegate.save(snapshot) } }
    }
}
