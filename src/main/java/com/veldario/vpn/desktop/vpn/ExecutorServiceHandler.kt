/*
 * Runs posted tasks on the single daemon thread of a one-thread scheduled executor, tracking each
 * queued task in a pending set. Scheduling, running, removal and quit all lock that set, so a task
 * runs only if it is still in the set when its turn comes. After quit, the executor is shut down
 * and schedule returns false.
 */
package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.platform.Log
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * [ServiceHandler] on one daemon thread named [name]: tasks run one at a time in post order.
 */
class ExecutorServiceHandler(
    name: String,
    private val clock: ServiceClock = ServiceClock.Real,
) : ServiceHandler {

    /**
     * Set by the thread factory when the executor creates its worker; until then it is null and
     * isServiceThread returns false.
     */
    @Volatile private var thread: Thread? = null

    private val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, name).apply { isDaemon = true }.also { thread = it }
    }.apply { removeOnCancelPolicy = true }

    private class Pending(val task: Runnable, val token: Any?, var future: ScheduledFuture<*>? = null)

    private val pending = LinkedHashSet<Pending>()

    override fun post(task: Runnable): Boolean = schedule(task, null, 0L)

    override fun postDelayed(task: Runnable, delayMs: Long): Boolean = schedule(task, null, delayMs)

    override fun postAtTime(task: Runnable, token: Any?, uptimeMs: Long): Boolean =
        schedule(task, token, uptimeMs - clock.elapsedRealtime())

    private fun schedule(task: Runnable, token: Any?, delayMs: Long): Boolean {
        val entry = Pending(task, token)
        synchronized(pending) {
            if (executor.isShutdown) return false
            pending += entry
            entry.future = try {
                executor.schedule({ run(entry) }, delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            } catch (rejected: RejectedExecutionException) {
                pending -= entry
                return false
            }
        }
        return true
    }

    private fun run(entry: Pending) {
        synchronized(pending) {
            // Leaving the set is the permit to run, so a task dropped by removeWhere or quit is
            // skipped even if its future has already fired.
            if (!pending.remove(entry)) return
        }
        try {
            entry.task.run()
        } catch (error: Throwable) {
            Log.w(TAG, "service task failed: $error")
        }
    }

    override fun removeCallbacks(task: Runnable) = removeWhere { it.task === task }

    override fun removeCallbacksAndMessages(token: Any?) = removeWhere { token == null || it.token === token }

    private fun removeWhere(match: (Pending) -> Boolean) {
        synchronized(pending) {
            val gone = pending.filter(match)
            pending.removeAll(gone.toSet())
            gone.forEach { it.future?.cancel(false) }
        }
    }

    override fun isServiceThread(): Boolean = Thread.currentThread() === thread

    override fun quit() {
        synchronized(pending) {
            pending.clear()
            executor.shutdownNow()
        }
    }

    private companion object {
        const val TAG = "VeldarioVpn"
    }
}
