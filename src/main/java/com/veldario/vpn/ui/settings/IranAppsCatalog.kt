package com.veldario.vpn.ui.settings

import androidx.compose.ui.graphics.toComposeImageBitmap
import com.veldario.vpn.platform.Context
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.ImageIcon
import javax.swing.filechooser.FileSystemView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Detects locally-running programs and looks up their icons. */
object IranAppsCatalog {

    /**
     * Suggested Iranian programs, listed by executable name. Matched
     * case-insensitively against an entry's package name, which for
     * running-process entries is the executable name (`bale.exe`, `eitaa.exe`, …).
     */
    val RECOMMENDED = listOf(
        "idman.exe",        // IDM
        "anydesk.exe",      // AnyDesk
        "bale.exe",         // Bale
        "eitaa.exe",        // Eitaa
        "rubika.exe",       // Rubika
        "soroushplus.exe",  // SoroushPlus
    )

    /**
     * RECOMMENDED holds only lowercase names, so lowercasing the input makes the match
     * case-insensitive.
     */
    fun isRecommended(packageName: String): Boolean =
        packageName.lowercase() in RECOMMENDED

    fun sameProgram(a: String, b: String): Boolean = a.equals(b, ignoreCase = true)

    /**
     * Scan the OS process table and build one entry per running program with an
     * extracted icon. The own process and anything under %SystemRoot% are
     * skipped.
     */
    suspend fun load(context: Context, iconPx: Int): List<IranAppEntry> = withContext(Dispatchers.IO) {
        // Empty when the own command is unavailable; no file path equals it, so nothing is skipped
        // then.
        val self = ProcessHandle.current().info().command().orElse("").lowercase()
        // The prefix check is lowercase on both sides, so drive-letter and folder case never
        // matter.
        val winDir = (System.getenv("SystemRoot") ?: "C:\\Windows").lowercase()
        // Processes whose command cannot be read are dropped. distinctBy keeps only the first
        // process per executable name, so copies from different folders give one entry.
        ProcessHandle.allProcesses()
            .toList()
            .asSequence()
            .mapNotNull { it.info().command().orElse(null) }
            .map { File(it) }
            .filter { it.isFile && it.path.lowercase() != self }
            .filterNot { it.path.lowercase().startsWith(winDir) }
            .distinctBy { it.name.lowercase() }
            .map { entryFor(it, iconPx) }
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    /** One executable file → an entry carrying its icon as a Compose bitmap. */
    fun entryFor(file: File, iconPx: Int = 32): IranAppEntry {
        val exeName = file.name
        // Any failure while extracting the icon leaves the icon null, but the entry is still
        // returned.
        val bitmap = runCatching {
            val sysIcon = FileSystemView.getFileSystemView()
                .getSystemIcon(file, iconPx, iconPx)
            val img = (sysIcon as? ImageIcon)?.image ?: return@runCatching null
            // Redrawing into a fresh ARGB image forces exactly iconPx square and keeps
            // transparency.
            val out = BufferedImage(
                iconPx, iconPx, BufferedImage.TYPE_INT_ARGB,
            )
            val g = out.createGraphics()
            g.drawImage(img, 0, 0, iconPx, iconPx, null)
            g.dispose()
            out.toComposeImageBitmap()
        }.getOrNull()
        return IranAppEntry(
            packageName = exeName,
            label = file.nameWithoutExtension,
            icon = bitmap,
            recommended = isRecommended(exeName),
        )
    }

    /**
     * Case-insensitive `contains` filter over the normalized label and the
     * lowercased package name. Pure string match — no I/O — so it's safe to
     * call per keystroke.
     */
    fun filter(apps: List<IranAppEntry>, query: String): List<IranAppEntry> {
        val q = normalize(query)
        // A blank or whitespace-only query trims to empty and returns the list unchanged.
        if (q.isEmpty()) return apps
        return apps.filter {
            normalize(it.label).contains(q) || it.packageName.lowercase().contains(q)
        }
    }

    /**
     * Trim, lowercase and canonicalize Persian/Arabic variants. Covers Arabic
     * ي/ى/ك → Persian ی/ک, ة → ه, and Persian + Arabic-Indic digits → ASCII.
     * A ZWNJ (U+200C) is treated as a space.
     */
    internal fun normalize(text: String): String {
        val lowered = text.trim().lowercase()
        val sb = StringBuilder(text.length)
        for (c in lowered) {
            sb.append(
                when {
                    c == '\u064A' || c == '\u0649' -> '\u06CC' // ي ى → ی
                    c == '\u0643' -> '\u06A9' // ك → ک
                    c == '\u0629' -> '\u0647' // ة → ه
                    // For example, '۳' (U+06F3) becomes '3'.
                    c in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0') // Persian digits
                    c in '\u0660'..'\u0669' -> '0' + (c - '\u0660') // Arabic-Indic digits
                    c == '\u200C' -> ' ' // ZWNJ → space
                    else -> c
                },
            )
        }
        return sb.toString()
    }
}
