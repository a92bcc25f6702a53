package com.veldario.vpn.desktop.ui

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import com.veldario.vpn.brand.WindowsIdentity
import com.veldario.vpn.platform.OsInfo
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Recolor the native Windows title bar to match the active theme, via DWM
 * (`DwmSetWindowAttribute`) through JNA. No-op off Windows. Permissive: if DWM is unavailable
 * the caption just keeps its default look.
 */
object WindowChrome {

    /** Minimal JNA binding to just the DWM call we need. */
    private interface Dwmapi : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: IntByReference, size: Int): Int
    }

    // DWMWA_* attribute ids.
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE_OLD = 19 // legacy fallback
    private const val DWMWA_BORDER_COLOR = 34
    private const val DWMWA_CAPTION_COLOR = 35
    private const val DWMWA_TEXT_COLOR = 36

    /**
     * Resolved once. Stays null off Windows or when dwmapi fails to load, and is never retried.
     */
    private val dwm: Dwmapi? by lazy {
        if (!OsInfo.isWindows) return@lazy null
        runCatching { Native.load("dwmapi", Dwmapi::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }

    /** Tint the title bar: [caption] background, [text] (titlebar icons), [border]. RGB Colors. */
    fun apply(window: ComposeWindow, caption: Color, text: Color, border: Color) {
        val api = dwm ?: return
        // A zero handle means the window has no native peer yet, so nothing can be set.
        val hwnd = runCatching { window.windowHandle }.getOrNull()?.takeIf { it != 0L } ?: return
        val h = WinDef.HWND(Pointer(hwnd))
        // The value is always 1, so the title bar is always put in dark mode.
        val dark = IntByReference(1)
        // Title bar dark/light: try the modern attribute, fall back to the legacy one.
        if (api.DwmSetWindowAttribute(h, DWMWA_USE_IMMERSIVE_DARK_MODE, dark, 4) != 0) {
            api.DwmSetWindowAttribute(h, DWMWA_USE_IMMERSIVE_DARK_MODE_OLD, dark, 4)
        }
        // Results are ignored: each attribute stands alone, and a rejected one keeps its default
        // look.
        api.DwmSetWindowAttribute(h, DWMWA_CAPTION_COLOR, IntByReference(caption.toColorRef()), 4)
        api.DwmSetWindowAttribute(h, DWMWA_TEXT_COLOR, IntByReference(text.toColorRef()), 4)
        api.DwmSetWindowAttribute(h, DWMWA_BORDER_COLOR, IntByReference(border.toColorRef()), 4)
    }

    // DWM colors are COLORREF ints laid out 0x00BBGGRR.
    private fun Color.toColorRef(): Int {
        // Example: red 1.0, green 0.5, blue 0 gives r=255, g=127, b=0, which packs as 0x00007FFF.
        val r = (red * 255).toInt() and 0xFF
        val g = (green * 255).toInt() and 0xFF
        val b = (blue * 255).toInt() and 0xFF
        return (b shl 16) or (g shl 8) or r
    }

    // ── Windows app identity ─────────────────────────────────────────────────────────

    private interface Shell32Id : StdCallLibrary {
        fun SetCurrentProcessExplicitAppUserModelID(appId: WString): Int

        companion object {
            /**
             * Loading happens on first access, which only occurs inside runCatching in
             * setAppUserModelId. A load failure is therefore swallowed there.
             */
            val INSTANCE: Shell32Id = Native.load("shell32", Shell32Id::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    /** The app's AppUserModelId, taken from the current Windows identity. */
    val APP_USER_MODEL_ID: String = WindowsIdentity.current.appUserModelId

    /** Set the process-wide AppUserModelId. No-op off Windows; permissive if Shell32 can't be
     *  loaded (keeps the default grouping). */
    fun setAppUserModelId(id: String) {
        if (!OsInfo.isWindows) return
        runCatching { Shell32Id.INSTANCE.SetCurrentProcessExplicitAppUserModelID(WString(id)) }
    }
}
