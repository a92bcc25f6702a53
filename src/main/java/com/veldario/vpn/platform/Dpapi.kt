package com.veldario.vpn.platform

import com.veldario.vpn.brand.WindowsIdentity
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt

/**
 * DPAPI device binding: data is encrypted for the current Windows user, so it can't be read
 * elsewhere. On non-Windows the data is stored unprotected behind a marker.
 */
object Dpapi {

    /**
     * DPAPI needs the same entropy to unprotect, so changing this bytes makes every stored blob
     * unreadable.
     */
    private val entropy: ByteArray = "veldario.desktop.v1".toByteArray(Charsets.UTF_8)
    /**
     * Changing the marker stops existing non-Windows blobs from being recognised.
     */
    private val plainMarker: ByteArray = "HXPLAIN1".toByteArray(Charsets.US_ASCII)

    val isAvailable: Boolean by lazy { OsInfo.isWindows }

    fun protect(data: ByteArray): ByteArray =
        if (isAvailable) {
            // UI_FORBIDDEN makes DPAPI fail rather than show a prompt.
            Crypt32Util.cryptProtectData(data, entropy, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, WindowsIdentity.current.dpapiDescription, null)
        } else {
            // A 2-byte payload becomes an 8-byte marker plus 2 bytes, 10 in all.
            plainMarker + data
        }

    fun unprotect(data: ByteArray): ByteArray {
        plainPassThrough(data, isAvailable)?.let { return it }
        // Reached on non-Windows only when the marker is absent, so such data throws
        // IllegalStateException.
        check(isAvailable) { "DPAPI data can only be read on Windows" }
        return Crypt32Util.cryptUnprotectData(data, entropy, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null)
    }

    /**
     * Pure decision helper: if [data] is a non-Windows plain-marker blob, returns the payload.
     * Returns null when it must be DPAPI-decrypted (Windows).
     */
    internal fun plainPassThrough(data: ByteArray, onWindows: Boolean): ByteArray? {
        // On Windows a marker-prefixed blob is never passed through; it always goes to DPAPI.
        if (onWindows) return null
        // The length check keeps copyOfRange from throwing on data shorter than the marker.
        return if (data.size >= plainMarker.size &&
            data.copyOfRange(0, plainMarker.size).contentEquals(plainMarker)
        ) {
            data.copyOfRange(plainMarker.size, data.size)
        } else {
            null
        }
    }
}
