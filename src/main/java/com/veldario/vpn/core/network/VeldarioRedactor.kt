package com.veldario.vpn.core.network

/**
 * Scrubs credentials from free text before it is logged, stored or shown: proxy share links,
 * passwords in URLs, bearer and JWT tokens, secret `key=value` / `"key": "value"` pairs, e-mail
 * addresses and payment card numbers. Every replacement starts with "[redacted", and text without
 * such material comes back unchanged. IP addresses are left to [redactIps].
 */
object VeldarioRedactor {

    // The scheme is kept so a preview still tells the protocol.
    private val shareLink = Regex(
        """(?i)\b(vless|vmess|trojan|ss|ssr|hysteria|hysteria2|hy2|tuic|wireguard|wg|socks|socks5)://[^\s"'<>]+""",
    )
    private val urlPassword = Regex("""(?i)\b([a-z][a-z0-9+.-]*://)[^\s/@:"'<>]+:[^\s/@"'<>]+@""")
    private val bearer = Regex("""(?i)\b(bearer)\s+[A-Za-z0-9._~+/=-]{8,}""")
    private val jwt = Regex("""\beyJ[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]*""")
    private val secretPair = Regex(
        """(?i)(\b(?:[a-z_-]*(?:token|secret|password|passwd)|session|init_data|tgWebAppData|hash|api_?key|private_?key)"?\s*[=:]\s*"?)[^\s&"',;}]+""",
    )
    private val email = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    private val cardCandidate = Regex("""(?<!\d)\d(?:[ -]?\d){15,18}(?!\d)""")

    private val ipv4 = Regex("""(?<![\d.])(?:(?:25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(?:25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)(?!\.?\d)""")
    // Full eight-group form, or a "::" form with a group on each side, so times and "Type::member" stay.
    private val ipv6 = Regex(
        """(?i)(?<![\w:.])(?:(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4}|(?:[0-9a-f]{1,4}:){1,6}:(?:[0-9a-f]{1,4}:){0,5}[0-9a-f]{1,4})(?![\w:])""",
    )

    fun redact(text: String): String {
        var out = shareLink.replace(text) { "${it.groupValues[1]}://[redacted]" }
        out = urlPassword.replace(out) { "${it.groupValues[1]}[redacted]@" }
        out = bearer.replace(out) { "${it.groupValues[1]} [redacted]" }
        out = jwt.replace(out, "[redacted-token]")
        out = secretPair.replace(out) { "${it.groupValues[1]}[redacted]" }
        out = email.replace(out, "[redacted-email]")
        return cardCandidate.replace(out) { if (luhn(it.value)) "[redacted-card]" else it.value }
    }

    fun redactIps(text: String): String =
        ipv6.replace(ipv4.replace(text, "[redacted-ip]"), "[redacted-ip]")

    private fun luhn(value: String): Boolean {
        val digits = value.filter(Char::isDigit)
        var sum = 0
        digits.reversed().forEachIndexed { i, c ->
            val d = c - '0'
            sum += if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }
        return sum % 10 == 0
    }
}
