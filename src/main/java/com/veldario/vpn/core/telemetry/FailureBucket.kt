package com.veldario.vpn.core.telemetry

// Maps a recorded failure reason onto a small closed set of labels by
// matching substrings of the lower-cased reason text.
object FailureBucket {
    const val DIAL_FAILED = "dial_failed"
    const val TLS_FAILED = "tls_failed"

    fun of(reason: String?): String {
        // A null reason becomes "" and buckets as "unknown". Lower-casing makes every match
        // case-insensitive, including "DIAL_FAILED".
        val r = reason.orEmpty().lowercase()
        return when {
            r.isBlank() -> "unknown"
            // Reasons produced by EntryStage.reasonOf pass through unchanged.
            r == DIAL_FAILED -> DIAL_FAILED
            r == TLS_FAILED -> TLS_FAILED
            // Order matters: the first matching bucket wins, so the
            // unsupported test runs before the more generic ones.
            listOf("no supported", "unsupported", "only ").any(r::contains) -> "unsupported_config"
            listOf("engine_died", "did not enter running").any(r::contains) -> "core_not_running"
            listOf("no port", "inbound", "parse json", "config error").any(r::contains) -> "config_load_error"
            listOf("no traffic", "no_traffic", "validation", "dead data").any(r::contains) -> "no_traffic"
            listOf("no_tun_downlink", "downlink").any(r::contains) -> "no_downlink"
            // Because this test comes first, a reason holding both "refused" and "timed out" is
            // tun_establish_failed, not handshake_timeout.
            listOf("refused", "establish").any(r::contains) -> "tun_establish_failed"
            listOf("timeout", "timed out").any(r::contains) -> "handshake_timeout"
            listOf("runtime config material", "unsupported vpn config").any(r::contains) -> "config_parse_error"
            else -> "other_failure"
        }
    }
}
