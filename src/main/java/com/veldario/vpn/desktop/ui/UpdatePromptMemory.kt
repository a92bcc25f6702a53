package com.veldario.vpn.desktop.ui

import com.veldario.vpn.platform.AppContext
import java.io.File

/**
 * Remembers the last update prompt (version code and time) so the same release isn't
 * prompted again within a day. Best-effort file store; any IO error degrades to "always prompt".
 */
object UpdatePromptMemory {
    private const val FILE = "update-prompt.txt"
    private const val DAY_MS = 24 * 60 * 60_000L

    // Injectable; when unset it is resolved from AppContext's data dir.
    internal var dir: File? = null

    private fun file(): File? {
        // The directory is cached after the first successful lookup. If the lookup fails, it stays
        // null and is tried again on the next call.
        if (dir == null) dir = runCatching { File(AppContext.context.dataDir, "files") }.getOrNull()
        return dir?.let { File(it, FILE) }
    }

    fun shownRecently(code: Int, now: Long = System.currentTimeMillis()): Boolean = runCatching {
        val f = file() ?: return false
        if (!f.isFile) return false
        // The file holds "code time", e.g. "42 1000". A non-numeric part throws, and the error is
        // read as not shown.
        val parts = f.readText().trim().split(' ')
        if (parts.size != 2) return false
        val (c, at) = parts
        // A stored time ahead of now gives a negative difference, so the prompt shows again.
        c.toInt() == code && now - at.toLong() in 0..<DAY_MS
    }.getOrDefault(false)

    fun markShown(code: Int, now: Long = System.currentTimeMillis()) {
        runCatching {
            val f = file() ?: return
            f.parentFile?.mkdirs()
            f.writeText("$code $now\n")
        }
    }
}
