/*
 * Wraps the AWT system clipboard in reads, writes and presence checks that catch every exception
 * and return null or false instead of throwing. Text reads are trimmed, and blank text counts as
 * absent. Image reads turn any Image into a BufferedImage. clear first empties the clipboard
 * through user32, which is loaded lazily and only on Windows. If that is unavailable or fails,
 * clear replaces the contents with an empty SensitiveSelection.
 */
package com.veldario.vpn.platform

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage

/**
 * Desktop clipboard built on AWT's system clipboard. [clear] empties it through the
 * Win32 clipboard API on Windows and falls back to an empty [SensitiveSelection] elsewhere.
 */
object Clipboard {

    fun readText(): String? = runCatching {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // Trimming happens before the blank check, so "  abc " returns "abc" and "  \n" returns
        // null.
        if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) null
        else (clipboard.getData(DataFlavor.stringFlavor) as? String)?.trim()?.ifBlank { null }
    }.getOrNull()

    fun readImage(): BufferedImage? = runCatching {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        if (!clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) null
        else (clipboard.getData(DataFlavor.imageFlavor) as? Image)?.toBufferedImage()
    }.getOrNull()

    fun hasText(): Boolean = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
    }.getOrDefault(false)

    fun hasImage(): Boolean = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)
    }.getOrDefault(false)

    fun writeText(text: String): Boolean = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null); true
    }.getOrDefault(false)

    /**
     * Wraps the text in SensitiveSelection instead of StringSelection and returns false if
     * setContents throws.
     */
    fun writeSensitiveText(text: String): Boolean = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(SensitiveSelection(text), null); true
    }.getOrDefault(false)

    /** Empties the clipboard. */
    fun clear(): Boolean {
        val emptied = runCatching {
            val u32 = user32
            // Returning false here, when user32 is missing or OpenClipboard is refused, sends
            // clear to the AWT fallback below.
            if (u32 == null || !u32.OpenClipboard(null)) return@runCatching false
            try {
                // The result of EmptyClipboard becomes the result of runCatching, and finally
                // always closes the opened clipboard, even if emptying throws.
                u32.EmptyClipboard()
            } finally {
                u32.CloseClipboard()
            }
        }.getOrDefault(false)
        if (emptied) return true
        // Fallback when user32 is unavailable or emptying failed: replace the contents with an empty selection.
        return runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(SensitiveSelection(""), null)
            true
        }.getOrDefault(false)
    }

    private interface User32Clip : StdCallLibrary {
        fun OpenClipboard(owner: WinDef.HWND?): Boolean
        fun EmptyClipboard(): Boolean
        fun CloseClipboard(): Boolean
    }

    /**
     * This is resolved once, on first use. It stays null on non-Windows systems or when loading
     * fails, and in both cases clear uses only the AWT path.
     */
    private val user32: User32Clip? by lazy {
        if (!OsInfo.isWindows) null
        else runCatching {
            Native.load(
                "user32",
                User32Clip::class.java,
                W32APIOptions.DEFAULT_OPTIONS
            )
        }.getOrNull()
    }

    private fun Image.toBufferedImage(): BufferedImage {
        if (this is BufferedImage) return this
        // getWidth and getHeight return -1 while a size is unknown, and BufferedImage rejects
        // sizes of zero or less, so each is raised to at least 1.
        val width = getWidth(null).coerceAtLeast(1)
        val height = getHeight(null).coerceAtLeast(1)
        return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { buffered ->
            val g = buffered.createGraphics()
            // Because there is no observer, only the pixels already loaded at this moment are
            // drawn.
            g.drawImage(this, 0, 0, null)
            g.dispose()
        }
    }
}
