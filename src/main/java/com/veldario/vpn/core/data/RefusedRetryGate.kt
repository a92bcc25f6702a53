package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.platform.AppContext

import java.io.File

/**
 * Rate-limits automatic pulls of accounts whose panel status is a
 * recorded refusal: such an account is probed only once per
 * [RETRY_MS]. Accounts in any other status are always allowed.
 *
 * Keyed by stable subscription id; persisted as plain
 * "<id> <timestamp>" lines in the app's files directory.
 */
internal object RefusedRetryGate {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    const val RETRY_MS: Long = 6 * 60 * 60 * 1000L
    private const val FILE = "refused-retry.txt"
    private val lock = Any()
    @Volatile private var cache: MutableMap<String, Long>? = null
    @Volatile internal var dir: File? = null

    private fun file(): File? =
        (dir ?: runCatching { File(AppContext.context.dataDir, "files") }.getOrNull())
            ?.let { File(it, FILE) }

    /**
     * Double-checked lazy load. A failed read caches an empty map, so the file is not re-read
     * until resetForTest.
     */
    private fun load(): MutableMap<String, Long> = cache ?: synchronized(lock) {
        cache ?: runCatching {
            file()?.takeIf { it.isFile }?.readLines().orEmpty().mapNotNull {
                // Splits on the last space so ids containing spaces still parse. An index of zero
                // or less means no id or no space, and the line is skipped.
                val at = it.lastIndexOf(' ')
                if (at <= 0) return@mapNotNull null
                val value = it.substring(at + 1).toLongOrNull() ?: return@mapNotNull null
                it.substring(0, at) to value
            }.toMap(HashMap())
        }.getOrElse { HashMap() }.also { cache = it }
    }

    /** May an AUTOMATIC pull probe [sub]? Only refused accounts are
     *  rate-limited; others are always allowed. */
    fun automaticPullAllowed(sub: Subscription, now: Long = System.currentTimeMillis()): Boolean {
        if (sub.panelStatus != "ended_refused") return true
        val last = synchronized(lock) { load()[sub.id] }
        // Never probed → allow; otherwise allow only after the window
        // (also covers a future-dated entry from a clock change).
        return last == null || now - last !in 0 until RETRY_MS
    }

    /** Stamp a refused account's probe (no-op for other accounts).
     *  A failed save is ignored. */
    fun noteAutomaticPull(sub: Subscription, now: Long = System.currentTimeMillis()) {
        if (sub.panelStatus != "ended_refused") return
        synchronized(lock) {
            val map = load()
            map[sub.id] = now
            // Keep only the 64 most recent entries.
            val kept = map.entries.sortedByDescending { it.value }.take(64)
            map.clear()
            kept.forEach { map[it.key] = it.value }
            runCatching {
                file()?.let { f ->
                    f.parentFile?.mkdirs()
                    // Rewrites the whole file from the pruned map on every stamp.
                    f.writeText(map.entries.joinToString("") { "${it.key} ${it.value}\n" })
                }
            }
        }
    }

    /** Test-only: re-point the store and drop the cache. */
    internal fun resetForTest(directory: File?) {
        synchronized(lock) {
            cache = null
            dir = directory
        }
    }
}
