package com.veldario.vpn.core.vpn

// ── IPv4 arithmetic ──────────────────────────────────────────────────────────────

internal fun ipv4Value(parts: List<String>): Long =
    parts.fold(0L) { acc, part -> (acc shl 8) or part.toLong() }

/** `prefix` ones followed by zeros, never sign-extended. */
internal fun ipv4Mask(prefix: Int): Long =
    if (prefix <= 0) 0L else (0xFFFF_FFFFL shl (32 - prefix)) and 0xFFFF_FFFFL

/**
 * Prints only the low 32 bits, most significant octet first. For example, 0x5B6C0400 gives
 * 91.108.4.0.
 */
internal fun ipv4Text(value: Long): String =
    listOf(24, 16, 8, 0).joinToString(".") { shift -> ((value shr shift) and 0xFF).toString() }

/**
 * True when two IPv4 CIDRs share any address. Both networks are compared under the
 * shorter of the two prefixes, so host bits below the prefix are ignored.
 */
internal fun cidrsOverlap(aNet: Long, aPrefix: Int, bNet: Long, bPrefix: Int): Boolean {
    val common = ipv4Mask(minOf(aPrefix, bPrefix))
    return (aNet and common) == (bNet and common)
}
