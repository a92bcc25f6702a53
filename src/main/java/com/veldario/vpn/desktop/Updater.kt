/*
 * Launches a downloaded Windows installer with silent-update switches, then ends this process so
 * the installer can replace the app. launchInstaller checks the platform and file type,
 * re-verifies size and SHA-256 through installerAcceptable, and only then spawns the process. A
 * failed check or a failed start returns false and leaves the app running, while a successful
 * start exits and never returns.
 */
package com.veldario.vpn.desktop

import com.veldario.vpn.core.update.ApkDownloader
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.OsInfo
import java.io.File
import kotlin.system.exitProcess

/** Starts a downloaded Windows installer silently. */
object Updater {

    private const val TAG = "VeldarioUpdater"

    /**
     * True only for an existing .exe file that also passes ApkDownloader.isVerified against the
     * expected size and hash.
     */
    internal fun installerAcceptable(
        installer: File,
        expectedSize: Long?,
        expectedSha256: String?,
    ): Boolean =
        installer.isFile &&
            installer.name.endsWith(".exe", ignoreCase = true) &&
            ApkDownloader.isVerified(installer, expectedSize, expectedSha256)

    /**
     * Start the verified installer and quit the app. False means the installer
     * was not started.
     */
    fun launchInstaller(
        installer: File,
        expectedSize: Long?,
        expectedSha256: String?,
    ): Boolean {
        if (!OsInfo.isWindows || !installer.isFile || !installer.name.endsWith(".exe", ignoreCase = true)) {
            Log.w(TAG, "not a Windows installer: ${installer.name}")
            return false
        }
        // The file is checked again just before launch, so one altered since download is refused.
        if (!installerAcceptable(installer, expectedSize, expectedSha256)) {
            Log.w(TAG, "installer no longer matches its signed size/sha256; not started")
            return false
        }
        val started = runCatching {
            ProcessBuilder(
                installer.absolutePath,
                "/SILENT",
                "/SUPPRESSMSGBOXES",
                "/NORESTART",
                "/CLOSEAPPLICATIONS",
                "/UPDATE",
            ).inheritIO().start()
        }
        // A start failure is logged by exception class name only and returns false without
        // exiting.
        started.exceptionOrNull()?.let { error ->
            Log.w(TAG, "installer did not start: ${error.javaClass.simpleName}")
            return false
        }

        Log.i(TAG, "installer started; quitting for the update")
        // Let the log reach disk before the process exits.
        Log.flush(800)
        Thread.sleep(800)
        exitProcess(0)
    }
}
