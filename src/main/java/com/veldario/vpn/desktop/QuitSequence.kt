package com.veldario.vpn.desktop

import com.veldario.vpn.platform.Log

/** Runs shutdown and release on a separate thread, then exits; a failure in either does not stop the exit. */
object QuitSequence {
    fun run(
        shutdown: () -> Unit,
        release: () -> Unit,
        exitOnUiThread: () -> Unit,
        start: (Runnable) -> Unit = ::startThread,
    ) {
        start(
            Runnable {
                runCatching(shutdown).onFailure {
                    Log.w("VeldarioMain", "shutdown failed: ${it::class.java.simpleName}")
                }
                // Release failures are dropped silently, so exit still runs.
                runCatching(release)
                exitOnUiThread()
            },
        )
    }

    private fun startThread(task: Runnable) {
        // This is a non-daemon thread, so the JVM stays alive until the task reaches
        // exitOnUiThread.
        Thread(task, "veldario-quit").apply { isDaemon = false }.start()
    }
}
