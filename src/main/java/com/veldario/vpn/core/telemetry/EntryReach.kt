package com.veldario.vpn.core.telemetry

/**
 * Whether the node's entry could be reached as a dialable host, judged from
 * the outcome of a direct dial.
 *
 * A DNS failure or a cancelled operation does not by itself implicate this
 * node, so it stays [Unjudged]; a TLS handshake error is [TlsFailed]; any
 * other dial error is judged [Unreachable].
 */
enum class EntryReach {
    /** A raw connection to the entry failed. */
    Unreachable,

    /** The TLS handshake with the entry failed. */
    TlsFailed,

    /** The entry answered the dial. */
    Reached,

    /** No error text, or an error that cannot be attributed to this node. */
    Unjudged;

    companion object {
        /** Error text that says the route, not this node's entry, was at fault. */
        private val NOT_THE_ROUTE = Regex(
            "no such host|lookup |resolve|nxdomain" +
                "|context canceled|operation was canceled",
            RegexOption.IGNORE_CASE,
        )

        /** Classifies one dial outcome and its error text. */
        fun of(ok: Boolean, error: String?): EntryReach {
            if (ok) return Reached
            // A null or whitespace-only error gives Unjudged, not Unreachable.
            val text = error?.trim().orEmpty()
            if (text.isEmpty()) return Unjudged
            return when {
                // The TLS prefix is checked first, so "tls: ... operation was canceled" is
                // TlsFailed, not Unjudged.
                text.startsWith("tls:", ignoreCase = true) -> TlsFailed
                // Matches anywhere, ignoring case, e.g. "dial tcp: lookup x: no such host" stays
                // Unjudged.
                NOT_THE_ROUTE.containsMatchIn(text) -> Unjudged
                else -> Unreachable
            }
        }
    }
}
