package com.veldario.vpn.core.update

/**
 * Release-notes parsing.
 *
 * A changelog is a multi-language bullet stream: point-by-point lines, Persian
 * and English interleaved. We split it into lines, de-bullet them, then surface
 * the Persian and English subsets separately so each can be rendered with its
 * own font/direction.
 *
 * Intentionally pure (no Compose / Android) so it is cheap to unit-test.
 */
object ReleaseNotes {
    // Leading list markers to drop when a line is a bullet: spaces, •, -, –, *,
    // ·, ▪, ●.
    private val bullet = Regex("^[\\s•\\-–*·▪●]+")

    /**
     * Null reads as empty and gives an empty list. CRLF is folded to LF before splitting, so no
     * stray \r is left on a line. Leading markers and spaces are stripped, then blank lines are
     * dropped: "  • Fixed login\r\n\r\n- Faster" gives ["Fixed login", "Faster"].
     */
    private fun lines(text: String?): List<String> =
        (text ?: "").replace("\r\n", "\n")
            .split('\n')
            .map { it.replace(bullet, "").trim() }
            .filter { it.isNotEmpty() }

    /** Any char in Arabic/Persian script blocks — a Persian line's signal. */
    private fun isPersian(line: String): Boolean =
        line.any { c ->
            c.code in 0x0600..0x06FF ||
                c.code in 0xFB50..0xFDFF ||
                c.code in 0xFE70..0xFEFF
        }

    /** The Persian lines of a changelog, joined with newlines. */
    fun persian(changelog: String?): String =
        lines(changelog).filter { isPersian(it) }.joinToString("\n")

    /** The non-Persian (English) lines of a changelog, joined with newlines. */
    fun english(changelog: String?): String =
        lines(changelog).filterNot { isPersian(it) }.joinToString("\n")

    /**
     * Every line, de-bulleted, in order. Already bullet-clean text passes
     * through unchanged apart from dropping empty lines.
     */
    fun bullets(notes: String?): List<String> = lines(notes)
}
