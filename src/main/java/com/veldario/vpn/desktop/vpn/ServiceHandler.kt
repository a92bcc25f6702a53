package com.veldario.vpn.desktop.vpn

/**
 * The service thread's task queue. Every post returns false when the task was not queued, for
 * example once the handler has quit. [postAtTime] takes a time on [ServiceClock.elapsedRealtime].
 */
interface ServiceHandler {
    fun post(task: Runnable): Boolean
    fun postDelayed(task: Runnable, delayMs: Long): Boolean
    fun postAtTime(task: Runnable, token: Any?, uptimeMs: Long): Boolean

    /** Drops the queued runs of [task]. */
    fun removeCallbacks(task: Runnable)

    /** Drops every queued task posted with [token]; a null token drops all of them. */
    fun removeCallbacksAndMessages(token: Any?)

    /** True when called on the thread that runs the posted tasks. */
    fun isServiceThread(): Boolean

    /** Stops the thread; queued tasks are dropped and later posts are refused. */
    fun quit()
}
