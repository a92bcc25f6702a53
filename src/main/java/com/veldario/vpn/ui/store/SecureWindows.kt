package com.veldario.vpn.ui.store

import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.WindowCapture
import java.awt.Window

/**
 * Keeps this app's own window out of screen recordings / screenshots while a
 * sensitive surface is shown, by setting the window's OS **display affinity**
 * through a user32 call.
 *
 * [acquire]/[release] are REF-COUNTED per window handle:
 *  - the first acquire for a handle excludes the window from capture
 *    (`WDA_EXCLUDEFROMCAPTURE`), falling back to `WDA_MONITOR` if that fails;
 *  - the last release resets the affinity to `WDA_NONE`;
 *  - a window that already had a non-zero affinity before the first acquire is
 *    left untouched on both sides.
 */
internal object SecureWindows {

    const val WDA_NONE: Int = 0x0
    internal const val WDA_MONITOR: Int = 0x1
    internal const val WDA_EXCLUDEFROMCAPTURE: Int = 0x11

    /**
     * The user32 call seam, so the affinity logic is testable off-Windows. By
     * default it's backed by JNA user32; where user32 can't be loaded it reads
     * nothing and sets nothing.
     */
    @Volatile
    var api: Affinity = User32Affinity

    /**
     * Resolves our app window handle from [FilePicker]'s owner frame.
     * Overridable so acquire/release can be exercised without a live window.
     */
    @Volatile
    var hostWindow: () -> Long? = {
        FilePicker.owner?.let { handleOf(it) }
    }

    /** Reads and writes a window's display affinity. */
    internal interface Affinity {
        /** The current affinity value of [hwnd], or null if it can't be read. */
        fun get(hwnd: Long): Int?

        /** Sets [hwnd]'s affinity to [affinity]. True on success. */
        fun set(hwnd: Long, affinity: Int): Boolean
    }

    /**
     * Per-handle hold count. [keep] is true when the window already had a
     * non-zero affinity before the first acquire; such a window is neither
     * changed nor reset.
     */
    private class Hold(var count: Int, val keep: Boolean)
    private val holds = HashMap<Long, Hold>()

    /** 0 means "no window to lock on" ([acquire] returns it); never a real handle. */
    internal const val NO_WINDOW: Long = 0L

    /**
     * Takes one hold on [hwnd]. The first hold changes the window's capture
     * affinity; nested holds on the same window only bump the count. A null or
     * [NO_WINDOW] handle locks nothing and yields [NO_WINDOW].
     *
     * The returned handle must be passed back to [release].
     */
    @Synchronized
    fun acquire(hwnd: Long?): Long? {
        // This runs before the handle check, so every acquire counts as shown, even one that
        // yields NO_WINDOW. Passing the return value back to release keeps secureShown and
        // secureGone balanced, because release(null) skips secureGone.
        WindowCapture.secureShown()
        if (hwnd == null || hwnd == NO_WINDOW) return NO_WINDOW
        val existing = holds[hwnd]
        if (existing != null) {
            existing.count++
            return hwnd
        }
        // A failed or throwing read counts as WDA_NONE. The window is then changed now and reset
        // on the last release.
        val before: Int = try { api.get(hwnd) } catch (_: Throwable) { null } ?: WDA_NONE
        val keep = before != WDA_NONE
        // The hold is recorded before any set attempt. The last release still resets the affinity
        // even if both sets below fail.
        holds[hwnd] = Hold(count = 1, keep = keep)
        // Exclude the window from capture; fall back to MONITOR if that fails.
        if (!keep) {
            // A false result or a throw from the exclude call triggers the MONITOR fallback. The
            // fallback's own result is ignored.
            if (!((try { api.set(hwnd, WDA_EXCLUDEFROMCAPTURE) } catch (_: Throwable) { false }))) {
                try { api.set(hwnd, WDA_MONITOR) } catch (_: Throwable) {}
            }
        }
        return hwnd
    }

    /** Undoes one [acquire]; the last release for a handle resets its affinity. */
    @Synchronized
    fun release(hwnd: Long?) {
        if (hwnd == null) return
        WindowCapture.secureGone()
        // NO_WINDOW is never stored in holds, so there is no count to drop.
        if (hwnd == NO_WINDOW) return
        // A handle with no live hold is ignored, so a count never goes below zero.
        val h = holds[hwnd] ?: return
        h.count--
        if (h.count > 0) return
        // The entry is removed before the reset, so the next acquire re-reads the affinity and
        // decides keep afresh.
        holds.remove(hwnd)
        if (!h.keep) {
            try { api.set(hwnd, WDA_NONE) } catch (_: Throwable) {}
        }
    }

    /** Live hold count for [hwnd]. */
    @Synchronized
    fun holders(hwnd: Long): Int = holds[hwnd]?.count ?: 0

    /** True while ANY secret surface holds a lock. */
    @Synchronized
    fun anyHeld(): Boolean = holds.isNotEmpty()

    /** Reset all state (tests only). */
    @Synchronized
    internal fun resetForTests() {
        // Balance every live hold with a secureGone() before dropping them.
        repeat(holds.values.sumOf(Hold::count)) { WindowCapture.secureGone() }
        holds.clear()
    }

    /** Our app window handle, or null if it can't be resolved (e.g. headless). */
    private fun handleOf(window: Window): Long? = try {
        // windowHandle for Compose windows; Native.getWindowID as the fallback.
        (window as? androidx.compose.ui.awt.ComposeWindow)?.windowHandle
            ?.takeIf { it != 0L }
            ?: com.sun.jna.Native.getWindowID(window).takeIf { it != 0L }
    } catch (_: Throwable) { null }

    /**
     * [Affinity] backed by the JNA user32 bindings. The library is only loaded
     * on Windows; elsewhere, or if loading fails, every call is a no-op.
     */
    private object User32Affinity : Affinity {
        /**
         * Loading is attempted once. A failed load stays null for the process lifetime, so get
         * returns null and set returns false.
         */
        private val user32Lib: User32Spi? by lazy {
            if (!com.veldario.vpn.platform.OsInfo.isWindows) null
            else try {
                com.sun.jna.Native.load("user32", User32Spi::class.java, com.sun.jna.win32.W32APIOptions.DEFAULT_OPTIONS)
            } catch (_: Throwable) {
                null
            }
        }
        private fun getUser32(): User32Spi? = user32Lib

        override fun get(hwnd: Long): Int? {
            val user32 = getUser32() ?: return null
            val out = com.sun.jna.ptr.IntByReference(0)
            val ok = user32.GetWindowDisplayAffinity(com.sun.jna.platform.win32.WinDef.HWND(com.sun.jna.Pointer(hwnd)), out)
            // When the read fails, out's value is discarded and null is returned.
            return if (ok) out.value else null
        }

        override fun set(hwnd: Long, affinity: Int): Boolean {
            val user32 = getUser32() ?: return false
            return user32.SetWindowDisplayAffinity(com.sun.jna.platform.win32.WinDef.HWND(com.sun.jna.Pointer(hwnd)), affinity)
        }

        private interface User32Spi : com.sun.jna.win32.StdCallLibrary {
            fun SetWindowDisplayAffinity(hwnd: com.sun.jna.platform.win32.WinDef.HWND, affinity: Int): Boolean
            fun GetWindowDisplayAffinity(hwnd: com.sun.jna.platform.win32.WinDef.HWND, affinity: com.sun.jna.ptr.IntByReference): Boolean
        }
    }
}
