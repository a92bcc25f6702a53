/*
 * Reports whether Windows client-area animations are switched off by querying user32 through JNA.
 * On other systems, or when the library fails to load, it reports false.
 */
package com.veldario.vpn.platform

import androidx.compose.runtime.internal.StabilityInferred
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@StabilityInferred(parameters = 1)
object SystemMotion {

    private const val SPI_GETCLIENTAREAANIMATION = 0x1042

    private interface User32Spi : StdCallLibrary {
        fun SystemParametersInfoW(uiAction: Int, uiParam: Int, pvParam: IntByReference, fWinIni: Int): Boolean
    }

    /**
     * Loaded once, on first use; a failed load is kept as null, so later calls return false at
     * once.
     */
    private val user32: User32Spi? by lazy {
        if (!OsInfo.isWindows) null
        else runCatching { Native.load("user32", User32Spi::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }

    fun animationsOff(): Boolean {
        val api = user32 ?: return false
        return runCatching {
            // Starts at 1 so that a value the call leaves unwritten reads as enabled; a false
            // return or a thrown error also gives false.
            val enabled = IntByReference(1)
            val ok = api.SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, 0, enabled, 0)
            ok && enabled.value == 0
        }.getOrDefault(false)
    }
}
