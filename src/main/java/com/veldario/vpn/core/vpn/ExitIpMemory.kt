package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.VpnProfile
import java.util.Locale

/**
 * Remembers the last observed exit (egress) IP per *location*.
 *
 * Entries are keyed by the **resolved country** code (via [CountryResolver]) prefixed with
 * [LOCATION_PREFIX].
 *
 * [encode] / [decode] convert the location -> lastExitIp map to and from a plain-text form.
 */
object ExitIpMemory {
    /** Maximum locations retained. */
    const val MAX_LOCATIONS = 24

    /** Namespace for country-keyed memory entries, so they can coexist with legacy profile-id keys. */
    const val LOCATION_PREFIX = "loc:"

    // The unit separator (U+001F) is not expected inside keys or IPs, so it splits key and value
    // unambiguously.
    private const val SEPARATOR = '\u001F'

    /**
     * The memory key for [profile]: `loc:` + the lowercased resolved country **code** (CountryResolver value),
     * falling back to `other` when the code is blank.
     */
    fun keyOf(profile: VpnProfile): String = LOCATION_PREFIX + locationOf(CountryResolver.resolve(profile.label, profile.route.sni, profile.route.host).code)

    /**
     * The location part of [keyOf] (lowercased country code, `other` fallback).
     */
    internal fun locationOf(countryCode: String): String =
        countryCode.trim().ifBlank { "other" }.lowercase(Locale.US)

    /**
     * The legacy profile-id key for [profile] (the trimmed `subscriptionId`), or null when it is
     * empty or already carries [LOCATION_PREFIX].
     */
    internal fun legacyKeyOf(profile: VpnProfile): String? =
        profile.subscriptionId.trim().takeIf { it.isNotEmpty() && !it.startsWith(LOCATION_PREFIX) }

    /**
     * The previous-exit IP remembered for [profile] under the location-keyed entry
     * ([keyOf]), falling back to a legacy profile-id entry ([legacyKeyOf]).
     */
    fun previousFor(stored: Map<String, String>, profile: VpnProfile): String? =
        stored[keyOf(profile)] ?: legacyKeyOf(profile)?.let { stored[it] }

    /**
     * The change class between a [previousIp] and the [currentIp] egress IP (both trimmed).
     * - [Change.Same]: both present and identical.
     * - [Change.Changed]: both present and different.
     * - `null`: either side missing or blank.
     */
    fun change(previousIp: String?, currentIp: String?): Change? {
        val prev = previousIp?.trim().orEmpty()
        val cur = currentIp?.trim().orEmpty()
        if (prev.isEmpty() || cur.isEmpty()) return null
        return if (prev == cur) Change.Same else Change.Changed
    }

    enum class Change { Same, Changed }

    /**
     * Return a new location → last-verified-IP map with [location] set to [ip], as the
     * most-recent entry (re-keyed to the end, so it is evicted last), capped to [cap].
     * Blank location/ip leaves the map unchanged. Pure; never mutates [stored].
     */
    fun remember(
        stored: Map<String, String>,
        location: String,
        ip: String,
        cap: Int = MAX_LOCATIONS,
    ): Map<String, String> {
        val key = location.trim()
        val value = ip.trim()
        // Blank values are no-ops, and values containing the separator are rejected (the encoding
        // uses \u001F between key and value) so they cannot corrupt the encoded map.
        if (key.isEmpty() || value.isEmpty() || key.contains(SEPARATOR) || value.contains(SEPARATOR)) return stored
        // Insertion order doubles as recency order: the first key is the oldest and is evicted
        // first.
        val next = LinkedHashMap<String, String>()
        // Re-key: drop an existing entry so the fresh one lands at the end (most recent).
        for ((k, v) in stored) if (k != key) next[k] = v
        next[key] = value
        // A cap below 1 is treated as 1, so the entry just remembered always survives. Example:
        // cap 2 with {a, b}, remembering c gives {b, c}.
        while (next.size > cap.coerceAtLeast(1)) {
            next.remove(next.keys.first())
        }
        return next
    }

    /** Serialize as `location<U+001F>ip` entries joined by newlines. */
    fun encode(map: Map<String, String>): String =
        map.entries
            .filter { (k, v) -> k.isNotBlank() && v.isNotBlank() }
            .joinToString("\n") { (k, v) -> "${k.trim()}$SEPARATOR${v.trim()}" }

    /**
     * Parse the encoded form back into an ordered location -> last-verified-IP
     * map. Robust: malformed lines are skipped, duplicates keep the LAST occurrence re-keyed to
     * the end (a `remove` + `put`) so the map's most-recent ordering is preserved for evictions.
     */
    fun decode(stored: String?): Map<String, String> {
        // Null, empty and whitespace-only input all give an empty map. Decoding never applies
        // MAX_LOCATIONS; only remember trims to the cap.
        if (stored.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (line in stored.split('\n')) {
            val sep = line.indexOf(SEPARATOR)
            // A negative index means no separator, and 0 means an empty key. A separator as the
            // last character leaves no value. Whitespace-only keys or values pass here but are
            // dropped after trimming.
            if (sep <= 0 || sep == line.length - 1) continue
            val key = line.substring(0, sep).trim()
            val value = line.substring(sep + 1).trim()
            if (key.isEmpty() || value.isEmpty()) continue
            out.remove(key) // re-key so a later duplicate moves to the end
            out[key] = value
        }
        return out
    }
}
