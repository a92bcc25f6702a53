package com.veldario.vpn.core.bugreport

import com.veldario.vpn.core.network.VeldarioRedactor

/**
 * Deep-redaction for bug-report text on top of [VeldarioRedactor]'s scrub:
 * maps Persian/Arabic-Indic digits to ASCII first, then strips subscription
 * links/paths, UUID-shaped identifiers, IP addresses, long base64/JWT-ish
 * tokens, and phone numbers.
 */
object BugReportRedaction {
    /**
     * Normalize Persian/Arabic-Indic digits to ASCII digits so the patterns
     * below and the changed-preview check see a consistent representation.
     */
    private fun asciiDigits(text: String): String {
        val out = StringBuilder(text.length)
        for (c in text) {
            val zeroCode = when (c) {
                in '\u06F0'..'\u06F9' -> '\u06F0'.code
                in '\u0660'..'\u0669' -> '\u0660'.code
                else -> null
            }
            out.append(if (zeroCode == null) c else ('0'.code + (c.code - zeroCode)).toChar())
        }
        return out.toString()
    }

    private val uuid = Regex(
        "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b",
    )

    // Keeps the subscription scheme+host+prefix ("https://host/sub/") but drops
    // the entire path after it, including any further segments.
    private val subscriptionPath = Regex(
        "(?i)(https?://[^\\s/]+/(?:sub|s|subscription|subscribe)/)[^\\s\"'<>]+",
    )

    // Any http(s) link with a query or fragment: drop the whole
    // query/fragment, not just known token parameters within it.
    private val linkQuery = Regex("(?i)(https?://[^\\s?#\"'<>]+)[?#][^\\s\"'<>]+")

    // Standalone long token shapes (base64/JWT-ish) of 32+ characters.
    private val longToken = Regex("(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{32,}(?![A-Za-z0-9_-])")

    // Iranian mobile numbers (with or without +/00 country code) or
    // generic E.164-style international numbers.
    private val phone = Regex("(?<![\\d+])(?:\\+|00)?(?:98|0)?9\\d{2}[\\s-]?\\d{3}[\\s-]?\\d{4}(?!\\d)|(?<![\\d+])\\+\\d{10,14}(?!\\d)")

    fun scrub(text: String): String {
        // Map Persian/Arabic-Indic digits to ASCII before redaction and
        // every pattern below, so numerals in any form are matched.
        var out = VeldarioRedactor.redact(asciiDigits(text))
        out = subscriptionPath.replace(out) { match -> "${match.groupValues[1]}[redacted]" }
        out = linkQuery.replace(out) { match -> "${match.groupValues[1]}?[redacted]" }
        // Must precede longToken: a hyphenated UUID is 36 characters of its class and would
        // otherwise get the generic "[redacted]" label.
        out = uuid.replace(out, "[redacted-id]")
        // IP addresses are redacted via [VeldarioRedactor.redactIps].
        out = VeldarioRedactor.redactIps(out)
        out = longToken.replace(out, "[redacted]")
        // Runs last, so digit runs of 32+ are already tokens.
        return phone.replace(out, "[redacted-phone]")
    }

    /**
     * True when [scrub] would actually remove content from [text] — used to
     * decide whether the preview needs to distinguish and explain redaction.
     *
     * Compares against [asciiDigits] rather than the raw input: a Persian/
     * Arabic-Indic digit string is the same content in a different digit
     * encoding, not sensitive content, and must not count as redaction.
     */
    fun wouldChange(text: String): Boolean = text.isNotEmpty() && scrub(text) != asciiDigits(text)
}
