/*
 * Parses an ampersand-separated query string into a map from trimmed, lowercased, URL-decoded keys
 * to URL-decoded values. Duplicate keys, undecodable percent escapes and ASCII control characters
 * are rejected with IllegalArgumentException. The OrNull wrappers turn any such failure into null,
 * and firstVpnQueryValue reads the parsed map by trying alias keys in order.
 */
package com.veldario.vpn.core.config

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

fun String.parseVpnConfigQueryParams(): Map<String, String> {
    if (isBlank()) return emptyMap()
    val seen = linkedSetOf<String>()
    return split("&").mapNotNull { pair ->
        val rawKey = pair.substringBefore("=", "")
        if (rawKey.isBlank()) return@mapNotNull null
        // Keys are matched case-insensitively after decoding, so "SNI" and "sni%20" both become
        // "sni" and count as duplicates.
        val key = rawKey.decodeVpnConfigQueryComponent().trim().lowercase().takeIf { it.isNotBlank() }
            ?: return@mapNotNull null
        require(seen.add(key)) { "VPN config contains duplicate query parameters" }
        // A pair without "=" gets an empty value rather than being dropped.
        key to pair.substringAfter("=", "").decodeVpnConfigQueryComponent()
    }.toMap()
}

fun String.parseVpnConfigQueryParamsOrNull(): Map<String, String>? =
    runCatching { parseVpnConfigQueryParams() }.getOrNull()

/** Same as [String.parseVpnConfigQueryParamsOrNull], for callers that pass the query as an argument. */
@JvmName("parseVpnConfigQueryParamsOrNullOf")
fun parseVpnConfigQueryParamsOrNull(query: String): Map<String, String>? = query.parseVpnConfigQueryParamsOrNull()

/**
 * Each alias is lowercased to match the parser's keys, and blank values are skipped so the next
 * alias is tried.
 */
fun Map<String, String>.firstVpnQueryValue(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key ->
        this[key.lowercase()]
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

/** Same as [Map.firstVpnQueryValue], for callers that pass the map as an argument. */
@JvmName("firstVpnQueryValueOf")
fun firstVpnQueryValue(params: Map<String, String>, vararg keys: String): String? = params.firstVpnQueryValue(*keys)

private fun String.decodeVpnConfigQueryComponent(): String {
    val decoded = runCatching {
        URLDecoder.decode(this, StandardCharsets.UTF_8.name())
    }.getOrElse {
        throw IllegalArgumentException("VPN config URI is malformed")
    }
    require(decoded.none(Char::isControlCharacter)) {
        "VPN config contains unsupported control characters"
    }
    return decoded
}

private fun Char.isControlCharacter(): Boolean = this.code in 0..31 || this.code == 127
