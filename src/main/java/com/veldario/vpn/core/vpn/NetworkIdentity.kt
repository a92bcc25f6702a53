package com.veldario.vpn.core.vpn

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.NetworkInfo

/**
 * The opaque "which network is this" tag, built from the cached [NetworkInfo].
 *
 * An ASN remembered via [rememberAsn] is tied to the network stamp
 * `interfaceIndex|interfaceName|changedAtMs` at that moment and is used only while
 * the stamp is unchanged — the previous network's ASN is never used for a new one.
 * Without a usable ASN the tag is `net:wifi` / `net:ethernet` / `net`.
 */
object NetworkIdentity {
    // The (network stamp, asn) pair the last lookup was attributed to, so a network
    // change invalidates the stored asn.
    private val asnSeen = java.util.concurrent.atomic.AtomicReference<Pair<String, Int>?>()

    /** Remember an ASN looked up on the CURRENT network (no-op when unknown). */
    fun rememberAsn(context: Context?, asn: Int?) {
        // A non-positive or null ASN leaves the previously remembered pair untouched.
        if (asn == null || asn <= 0) return
        // With no cached NetworkInfo there is no stamp to tie the ASN to, so it is dropped.
        val stamp = stamp() ?: return
        asnSeen.set(stamp to asn)
    }

    /** The ASN known for the current network, or null after a network change. */
    fun knownAsn(): Int? {
        val stamp = stamp() ?: return null
        val seen = asnSeen.get() ?: return null
        return if (seen.first == stamp) seen.second else null
    }

    /** Returns a non-sensitive local network signature, or null when unavailable. */
    fun current(context: Context): String? {
        val info = NetworkInfo.last
        // A known-offline default network has no identity to pin a flag to.
        if (info != null && !info.online) return null
        val stamp = stamp()
        val seen = asnSeen.get()
        // A matching ASN takes priority over the interface kind. The stamp includes changedAtMs,
        // so any recorded change on the same interface stops the match.
        if (stamp != null && seen != null && seen.first == stamp) return "net:as${seen.second}"
        return when (info?.kind) {
            "wifi" -> "net:wifi"
            "ethernet" -> "net:ethernet"
            "none" -> null
            else -> "net"
        }
    }

    private fun stamp(): String? {
        val info = NetworkInfo.last ?: return null
        return "${info.interfaceIndex}|${info.interfaceName}|${info.changedAtMs}"
    }
}
