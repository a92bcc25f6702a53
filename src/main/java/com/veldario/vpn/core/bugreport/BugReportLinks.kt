package com.veldario.vpn.core.bugreport

/**
 * Pure parsing helpers for a Telegram bot link.
 *
 * The link is only validated and turned into URLs for the user's own
 * Telegram app (deep link or web fallback); nothing here talks to the network.
 */
object BugReportLinks {

    /**
     * Anchored: bot name is 4–64 of [A-Za-z0-9_], optional start token is 1–64 of [A-Za-z0-9_-],
     * so neither can hold '&', '=' or '?'.
     */
    private val tme = Regex(
        "^https://(?:t\\.me|telegram\\.me)/([A-Za-z0-9_]{4,64})(?:\\?start=([A-Za-z0-9_-]{1,64}))?/?$",
    )

    /**
     * Validates the bot link before it is surfaced/opened. Only a
     * conservative `https://t.me|telegram.me/<bot>[?start=token]` is accepted;
     * anything else is dropped (null).
     */
    fun safeBotLink(link: String): String? = link.trim().takeIf { tme.matches(it) }

    /**
     * Splits a validated link into `(tgAppUrl, webUrl)` for the deep-link-vs-
     * web fallback. Returns null if [link] is not a valid Telegram link.
     */
    fun openPair(link: String): Pair<String, String>? {
        val m = tme.matchEntire(link.trim()) ?: return null
        val bot = m.groupValues[1]
        // An absent start group yields an empty string, not null.
        val token = m.groupValues[2].ifEmpty { null }
        val tg = if (token == null) "tg://resolve?domain=$bot" else "tg://resolve?domain=$bot&start=$token"
        return tg to link.trim()
    }
}
