package com.veldario.vpn.core.telemetry

/**
 * Formats a bounded, content-free link label ("through what kind of
 * network?") without any SSID, BSSID or other identifying string: the link
 * kind, optionally refined by a coarse MTU bucket and a `/hs` marker when the
 * link is shared from a phone.
 */
object LinkLabel {
    // Longest label allowed; longer ones fall back to the bare kind.
    const val MAX_LENGTH = 16

    // Link kinds that may carry refinements.
    private val REFINED = setOf("wifi", "ethernet", "other")

    // Substrings of Windows adapter descriptions that indicate a phone
    // tether (USB RNDIS, Apple mobile device, Bluetooth PAN).
    private val TETHER_ADAPTERS = listOf(
        "remote ndis",
        "rndis",
        "apple mobile device ethernet",
        "personal area network",
    )

    fun refines(kind: String): Boolean = kind in REFINED

    /**
     * @param mtu the link MTU, if known.
     * @param phoneShared the link sits behind a phone's internet share.
     */
    fun of(kind: String, mtu: Int?, phoneShared: Boolean): String {
        // Kinds outside REFINED, e.g. "cellular", are returned as given, with no length check.
        if (!refines(kind)) return kind
        val suffix = buildString {
            // "wifi" with MTU 1300 on a phone share gives "wifi/1280/hs", 12 characters. The
            // longest refined label, "ethernet/1400/hs", is exactly 16.
            mtuBucket(mtu)?.let { append('/').append(it) }
            if (phoneShared) append("/hs")
        }
        val label = kind + suffix
        // A label that would exceed the cap degrades to the bare kind.
        return if (label.length <= MAX_LENGTH) label else kind
    }

    /** Coarse bucket for an MTU below 1500, or null for other readings. */
    fun mtuBucket(mtu: Int?): String? {
        // Zero or negative readings count as unknown. An MTU of 1500 or more gives no bucket.
        if (mtu == null || mtu <= 0 || mtu >= 1500) return null
        return when {
            // 1400..1499 maps to "1400", 1280..1399 to "1280", and 1..1279 to "low".
            mtu >= 1400 -> "1400"
            mtu >= 1280 -> "1280"
            else -> "low"
        }
    }

    /** Matches a Windows adapter description against the tether substrings. */
    fun isTetherAdapter(description: String): Boolean {
        // Lower-casing lets "Remote NDIS based Internet Sharing Device" match "remote ndis".
        val lower = description.lowercase()
        return TETHER_ADAPTERS.any(lower::contains)
    }

    /**
     * True for an address inside a known phone hotspot/tether subnet:
     * 172.20.10.0/28 or 192.168.43.0/24.
     */
    fun inPhoneHotspotSubnet(ipv4: ByteArray): Boolean {
        if (ipv4.size != 4) return false
        // Byte is signed, so the mask makes 192 read as 192, not -64.
        val a = ipv4[0].toInt() and 0xFF
        val b = ipv4[1].toInt() and 0xFF
        val c = ipv4[2].toInt() and 0xFF
        val d = ipv4[3].toInt() and 0xFF
        return when {
            // A /28 covers last octets 0..15.
            a == 172 && b == 20 && c == 10 -> d < 16
            a == 192 && b == 168 && c == 43 -> true
            else -> false
        }
    }
}
