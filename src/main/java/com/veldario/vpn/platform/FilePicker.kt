package com.veldario.vpn.platform

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/**
 * Minimal native image/file pickers backed by [java.awt.FileDialog], which renders as the
 * platform's own dialog.
 *
 * Blocking: each call shows a modal dialog on the calling thread and returns the chosen
 * file, or null if the user cancelled.
 */
object FilePicker {
    /** Parent window for the picker; may be null. */
    @Volatile
    var owner: Frame? = null

    private val imageExtensions = setOf("png", "jpg", "jpeg", "webp", "bmp", "gif")

    /** Pick a single raster image. */
    fun pickImage(title: String): File? {
        val dialog = FileDialog(owner, title, FileDialog.LOAD)
        // Single selection keeps dialog.file as the one chosen name.
        dialog.isMultipleMode = false
        // FileDialog's filenameFilter is advisory on some toolkits, so also verify the
        // extension ourselves below.
        dialog.file = "*.png;*.jpg;*.jpeg;*.webp;*.bmp"
        // Names without a dot get an empty extension and are filtered out.
        dialog.filenameFilter = FilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in imageExtensions }
        dialog.isVisible = true
        // A null file means the user cancelled.
        val name = dialog.file ?: return null
        // A null directory yields a path relative to the working directory.
        val chosen = File(dialog.directory ?: "", name)
        // Rejects directories, missing files and other extensions the dialog let through.
        return chosen.takeIf { it.isFile && it.extension.lowercase() in imageExtensions }
    }

    /**
     * Show a save dialog and return the chosen target file, or null if cancelled. [suggestedName]
     * pre-fills the filename; the result always has a `.png` extension. Characters reserved in
     * file names are replaced in the suggestion.
     */
    fun savePng(title: String, suggestedName: String): File? {
        val dialog = FileDialog(owner, title, FileDialog.SAVE)
        // A blank name becomes "qr"; "a/b:c" becomes "a_b_c".
        val safe = suggestedName.ifBlank { "qr" }.replace(Regex("""[\\/:*?"<>|]"""), "_")
        // Skips the suffix when present, so "x.PNG" is not turned into "x.PNG.png".
        dialog.file = if (safe.endsWith(".png", ignoreCase = true)) safe else "$safe.png"
        dialog.isVisible = true
        val name = dialog.file ?: return null
        val chosen = File(dialog.directory ?: "", name)
        // Ensure a .png extension even if the user typed a bare name in the dialog.
        return if (chosen.extension.equals("png", ignoreCase = true)) chosen else File(chosen.parentFile, "${chosen.name}.png")
    }

    /** True iff [file] is an existing file with an image extension. */
    fun isImage(file: File): Boolean = file.isFile && file.extension.lowercase() in imageExtensions

    /** Pick a Windows executable (.exe). */
    fun pickProgram(title: String): File? {
        val dialog = FileDialog(owner, title, FileDialog.LOAD)
        dialog.isMultipleMode = false
        dialog.file = "*.exe"
        // Advisory like the image filter, hence the extension check on the result.
        dialog.filenameFilter = FilenameFilter { _, name -> name.endsWith(".exe", ignoreCase = true) }
        dialog.isVisible = true
        val name = dialog.file ?: return null
        val chosen = File(dialog.directory ?: "", name)
        // Rejects directories, missing files and non-.exe choices the dialog allowed.
        return chosen.takeIf { it.isFile && it.extension.equals("exe", ignoreCase = true) }
    }
}
