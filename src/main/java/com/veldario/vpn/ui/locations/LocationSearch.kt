/*
 * Matches location items against a search query while ignoring script, digit and formatting
 * differences. Both the query and each item's keys go through normalize, so all comparisons are
 * made on folded text. keysOf gathers an item's names, country code, hand-written aliases and
 * route lane labels; matches compares those keys with the folded query, and filter applies that
 * test to a list while keeping its order.
 */
package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.copy.HxFormat
import java.text.Normalizer
import java.util.Locale

object LocationSearch {

    private val MARKS = Regex("[\\p{Mn}\\u064B-\\u065F\\u0670]")

    /**
     * Folds text for search: Latin digits, no combining marks, lower case,
     * Arabic letter forms mapped to their Persian ones, separators dropped.
     */
    fun normalize(text: String): String {
        // NFD splits an accented letter into a base letter plus a mark so the regex can strip the
        // mark, e.g. "é" becomes "e".
        val d = Normalizer.normalize(HxFormat.toLatinDigits(text), Normalizer.Form.NFD)
            .replace(MARKS, "")
        val out = StringBuilder(d.length)
        for (c in d.lowercase(Locale.US)) {
            when (c) {
                'ك' -> out.append('ک')
                'ي', 'ى' -> out.append('ی')
                'ة' -> out.append('ه')
                'ؤ' -> out.append('و')
                'إ', 'أ', 'آ', 'ٱ' -> out.append('ا')
                'ئ' -> out.append('ی')
                '\u200c', '\u200d', ' ', '\u00a0', '·', ',', '\u060c', '.', '-', '_' -> Unit
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /**
     * Looked up by upper-cased country code; entries are folded only in keysOf, so "czech
     * republic" is matched as "czechrepublic".
     */
    private val ALIASES: Map<String, List<String>> = mapOf(
        "US" to listOf("usa", "america", "امریکا", "ایالات متحده"),
        "GB" to listOf("uk", "england", "britain", "london", "انگلیس", "انگلستان", "لندن"),
        "NL" to listOf("holland", "amsterdam", "امستردام"),
        "DE" to listOf("frankfurt", "فرانکفورت"),
        "TR" to listOf("turkey", "istanbul", "استانبول"),
        "AE" to listOf("emirates", "dubai", "دبی"),
        "SE" to listOf("sw"),
        "ES" to listOf("sp"),
        "KR" to listOf("korea", "کره"),
        "CZ" to listOf("czech republic", "جمهوری چک"),
    )

    fun keysOf(item: LocationItem): List<String> {
        val cc = item.countryCode.uppercase(Locale.US)
        // distinct stops a lane shared by several routes from adding the same labels more than
        // once.
        val laneKeys = item.routes.map { it.lane }.distinct()
            .flatMap { l ->
                val c = l.chip
                listOf(c.fa, c.en, l.label.fa, l.label.en)
            }
        val aliases = ALIASES[cc].orEmpty()
        return listOf(item.name.fa, item.name.en, cc)
            .plus(aliases)
            .plus(laneKeys)
            .map(::normalize)
            .filter { it.isNotEmpty() }
    }

    /**
     * For the query "us", prefix matching keeps the key "usa" but not "belarus", which a substring
     * match would include.
     */
    fun matches(item: LocationItem, query: String): Boolean {
        val q = normalize(query)
        // A query that folds to nothing, such as one made only of spaces, keeps every item.
        if (q.isEmpty()) return true
        val keys = keysOf(item)
        // Very short queries only match key prefixes.
        return if (q.length <= 2) keys.any { it.startsWith(q) } else keys.any { it.contains(q) }
    }

    fun filter(items: List<LocationItem>, query: String) =
        items.filter { matches(it, query) }
}
