package com.veldario.vpn.desktop.ui

/**
 * Text builders for the desktop tray's tooltip and status line.
 */
object TrayText {

    /**
     * Only non-blank tokens are joined, so separators never double: tooltip("B", "On", null, " ",
     * "R") gives "B · On · R", and all blank gives an empty string.
     */
    private const val SEPARATOR = " · "

    /**
     * Constructs the tooltip text formatted as: `Brand · title · location · ip · rules`.
     * Strips any null or blank tokens.
     */
    fun tooltip(
        brand: String,
        title: String,
        location: String?,
        exitIp: String?,
        rules: String?,
    ): String = listOf(brand, title, location, exitIp, rules)
        .filterNot { it.isNullOrBlank() }
        .joinToString(SEPARATOR)

    /**
     * Constructs the status line formatted as: `title · location · ip`.
     * Strips any null or blank tokens.
     */
    fun statusLine(
        title: String,
        location: String?,
        exitIp: String?,
    ): String = listOf(title, location, exitIp)
        .filterNot { it.isNullOrBlank() }
        .joinToString(SEPARATOR)
}
