package com.veldario.vpn.core.telemetry

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.ui.report.TechnicalDetails

/**
 * Derives the endpoint to dial for an entry-reachability check and maps the
 * resulting [EntryReach] onto a failure reason.
 */
object EntryStage {

    /**
     * The endpoint to dial (non-blank host, port 1..65535), or null when the
     * profile's address cannot be probed. No name resolution happens here.
     */
    fun targetOf(profile: VpnProfile): Target? {
        val host = profile.route.host.trim()
        val port = profile.route.port
        // A blank host or a port such as 0 yields null, and no dial target is produced.
        if (host.isEmpty() || port !in 1..65535) return null
        // A link whose stream security is not TLS has no server name to send.
        val sni = profile.route.sni?.trim()?.takeIf { it.isNotEmpty() && usesTls(profile) }
        // tlsServerName is null when sni is absent, blank, or the link does not use TLS.
        return Target(host = host, port = port, tlsServerName = sni)
    }

    /**
     * Maps a reachability verdict onto a failure reason; verdicts that do not
     * implicate the entry keep [fallback].
     */
    fun reasonOf(reach: EntryReach, fallback: String): String = when (reach) {
        // FailureBucket.of returns these two constants unchanged.
        EntryReach.Unreachable -> FailureBucket.DIAL_FAILED
        EntryReach.TlsFailed -> FailureBucket.TLS_FAILED
        // Neither verdict blames the entry, so the reason recorded before the check is kept.
        EntryReach.Reached, EntryReach.Unjudged -> fallback
    }

    data class Target(
        /** Configured endpoint host. */
        val host: String,
        val port: Int,
        /** Declared TLS name, or null when the node does not terminate TLS. */
        val tlsServerName: String?,
    )

    /**
     * The node's declared stream security as read by
     * [TechnicalDetails.linkSecurity]; when it is absent or unreadable, the
     * protocol or a declared server name decides.
     */
    private fun usesTls(profile: VpnProfile): Boolean =
        when (runCatching { TechnicalDetails.linkSecurity(profile.rawConfig) }.getOrNull()) {
            "tls", "reality" -> true
            // An explicit declaration is authoritative over the protocol name.
            "none" -> false
            else -> profile.protocol == VpnProtocol.VlessReality ||
                profile.protocol == VpnProtocol.TrojanTls ||
                !profile.route.sni.isNullOrBlank()
        }
}
