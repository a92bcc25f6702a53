package com.veldario.vpn.ui.store

import com.veldario.vpn.platform.Clipboard
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Copy sensitive store values to the OS clipboard through
 * [Clipboard.writeSensitiveText] and auto-clear them after [CLEAR_AFTER_MS]
 * if the clipboard still holds them.
 *
 * [board] is a seam so tests don't touch the real OS clipboard.
 */
internal object SensitiveClipboard {

    /** 60 s. */
    internal const val CLEAR_AFTER_MS = 60_000L

    /** Clipboard access used for sensitive copies. */
    internal interface Board {
        fun writeSensitive(text: String): Boolean
        fun read(): String?
        fun clear()
    }

    /**
     * Volatile so a swapped board is seen by the timer thread running clearIfStill.
     */
    @Volatile
    var board: Board = SystemBoard

    /**
     * Timer seam so the auto-clear can be tested without a real wait.
     * Production default defers to [timer].
     */
    @Volatile
    var schedule: (delayMs: Long, task: () -> Unit) -> Unit =
        { delayMs, task -> timer.schedule(Runnable {
            // Errors from the task are swallowed so nothing propagates out of the shared timer
            // thread.
            try { task() } catch (_: Throwable) {}
        }, delayMs, TimeUnit.MILLISECONDS) }

    // Single daemon thread shared for all schedule callers.
    private val timer: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "veldario-clip-clear").apply { isDaemon = true } } }

    /**
     * Write a sensitive value to the clipboard and schedule a clear
     * [CLEAR_AFTER_MS] later. The clear only wipes the clipboard if it still
     * holds THIS value -- see [clearIfStill].
     */
    fun copy(@Suppress("UNUSED_PARAMETER") label: String, text: String) {
        // A failing platform must not crash the caller; if the sensitive write
        // fails there is nothing to clear later.
        val ok = try { board.writeSensitive(text) } catch (_: Throwable) { false }
        if (!ok) return
        // Each copy schedules its own clear, which compares against its own text. If "a" is copied
        // at 0 s and "b" at 30 s, the 60 s check sees "b" and keeps it. If "a" is copied again at
        // 30 s, the first timer clears it at 60 s.
        schedule(CLEAR_AFTER_MS) { clearIfStill(text) }
    }

    /** Compare-and-clear: empty the clipboard only if it still holds [text]. */
    fun clearIfStill(text: String) {
        val current = try { board.read() } catch (_: Throwable) { null }
        // A failed read gives null, which never equals text, so nothing is cleared.
        if (current == text) {
            try { board.clear() } catch (_: Throwable) {}
        }
    }

    private object SystemBoard : Board {
        override fun writeSensitive(text: String) = Clipboard.writeSensitiveText(text)
        override fun read() = Clipboard.readText()
        override fun clear() { Clipboard.clear() }
    }
}
