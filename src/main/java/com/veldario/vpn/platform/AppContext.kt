package com.veldario.vpn.platform

import com.veldario.vpn.brand.WindowsIdentity
import java.io.File

/**
 * Holder for the current process-wide [Context]. `init` must be called before
 * [context] is read; until then [context] throws.
 */
object AppContext {
    /**
     * Makes a context set by init on one thread visible to readers on other threads.
     */
    @Volatile
    private var current: Context? = null

    /**
     * A later call replaces the earlier context; nothing prevents re-initialization.
     */
    fun init(context: Context) {
        current = context
    }

    val context: Context
        get() = current ?: error("AppContext.init() was not called")

    val isInitialized: Boolean get() = current != null

    /**
     * Per-user writable data directory.
     * Override via the `veldario.dataDir` system property. Otherwise:
     * `%LOCALAPPDATA%\<dataFolder>` when LOCALAPPDATA is set, else
     * `~/.local/share/<devDataFolder>`.
     */
    fun defaultDataDir(): File {
        // A blank property is ignored and the LOCALAPPDATA check runs instead.
        System.getProperty("veldario.dataDir")?.takeIf { it.isNotBlank() }?.let { return File(it) }
        // A blank LOCALAPPDATA counts as unset, so the home-directory path is used.
        val localAppData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
        return if (localAppData != null) {
            File(localAppData, WindowsIdentity.current.dataFolder)
        } else {
            File(System.getProperty("user.home"), ".local/share/${WindowsIdentity.current.devDataFolder}")
        }
    }
}
