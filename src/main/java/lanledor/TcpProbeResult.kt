package lanledor

/**
 * Ergebnis eines TCP-Reachability-Probes über den Engine-Service.
 *
 * @param connectMs Zeit bis zum TCP-Connect, `-1` wenn nicht geliefert.
 * @param tlsMs Zeit für den TLS-Handshake, `-1` wenn nicht geliefert.
 * @param error Fehler-Text der Engine oder `null`.
 */
data class TcpProbeResult(
    val ok: Boolean,
    val connectMs: Long,
    val tlsMs: Long,
    val error: String? = null,
)
