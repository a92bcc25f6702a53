package com.veldario.vpn.desktop

import com.veldario.vpn.brand.WindowsIdentity
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.OsInfo
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File

/**
 * Register/unregister the current user's Windows `Run` autostart entry under HKCU.
 */
object StartupEntry {
    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private val VALUE_NAME = WindowsIdentity.current.startupValueName

    /** Path of the installed launcher `.exe`, or null when it cannot be determined. */
    fun launcherPath(): String? {
        // A jpackage launcher sets this to its own executable path.
        val appPath = System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }
        // Otherwise the process executable counts only when it is the branded exe, so a run under
        // plain java.exe gives null.
        if (appPath != null) {
            return appPath
        }
        // Otherwise only the branded launcher executable qualifies.
        return ProcessHandle.current().info().command()
            .orElse(null)
            ?.takeIf { File(it).name.equals(WindowsIdentity.current.exeName, ignoreCase = true) }
    }

    /** Returns whether an autostart entry for this build is registered. Windows-only. */
    fun isEnabled(): Boolean {
        if (!OsInfo.isWindows) {
            return false
        }
        // A registry read failure is reported as disabled.
        return runCatching { Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME) }
            .getOrDefault(false)
    }

    /**
     * Registers or removes this build's autostart entry. Returns whether the desired state is now in
     * place. Windows-only: a quiet no-op returning false elsewhere.
     */
    fun set(enabled: Boolean): Boolean {
        if (!OsInfo.isWindows) {
            return false
        }
        val result = runCatching {
            if (enabled) {
                // This return leaves set() with false directly, writing nothing and logging
                // nothing.
                val launcher = launcherPath() ?: return false
                // Quoted in case the install path contains spaces.
                Advapi32Util.registrySetStringValue(
                    WinReg.HKEY_CURRENT_USER,
                    RUN_KEY,
                    VALUE_NAME,
                    "\"$launcher\" --background",
                )
            } else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)) {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)
            }
            // Disabling when no entry exists also counts as success.
            true
        }
        // Only the exception class name is logged.
        result.onFailure { Log.w("VeldarioStartup", "could not change the startup entry: ${it.javaClass.simpleName}") }
        return result.getOrDefault(false)
    }
}
