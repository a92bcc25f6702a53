package com.veldario.vpn.core.data

/**
 * Pure encode / decode / bias-ranking logic for streaming-app profiles.
 *
 * A "profile" binds an app (identified by a stable key such as a package name) to a PREFERRED
 * subscription. The {package -> subId} map is serialized into a [Set] of "pkg<SEP>sub" tokens.
 */
object StreamingAppProfiles {
    /**
     * A package or sub id that contains this character would be split at its first occurrence on
     * decode.
     */
    private const val SEPARATOR = '\u001F'  // unit separator — practically never appears in a package name or sub id

    /** Encode {package -> preferredSubId} into the persisted token set, dropping blank or half-specified entries. */
    fun encode(mapping: Map<String, String>): Set<String> =
        mapping.mapNotNull { (pkg, subId) ->
            val p = pkg.trim()
            val s = subId.trim()
            if (p.isEmpty() || s.isEmpty()) null else "$p$SEPARATOR$s"
        }.toSet()

    /** Decode the persisted token set back into {package -> preferredSubId}; malformed tokens are skipped. */
    fun decode(tokens: Set<String>?): Map<String, String> {
        if (tokens.isNullOrEmpty()) return emptyMap()
        val out = mutableMapOf<String, String>()
        tokens.forEach { token ->
            val idx = token.indexOf(SEPARATOR)
            // idx > 0 rejects an empty package part, and idx < length - 1 rejects an empty sub id
            // part.
            if (idx > 0 && idx < token.length - 1) {
                val pkg = token.substring(0, idx).trim()
                val subId = token.substring(idx + 1).trim()
                // Tokens whose keys trim to the same package overwrite each other, and the last
                // one iterated wins.
                if (pkg.isNotEmpty() && subId.isNotEmpty()) out[pkg] = subId
            }
        }
        return out
    }

    /**
     * Re-rank learned [rankedIds] best-first so any id in [preferredSubIds] is tried FIRST (in its learned
     * order), followed by the rest (also in learned order). Only the order changes — no id is dropped.
     * An empty preference set, a list of at most one id, or a preference that matches none or all of
     * the ids returns [rankedIds] unchanged.
     */
    fun biasRanking(rankedIds: List<String>, preferredSubIds: Set<String>): List<String> {
        if (preferredSubIds.isEmpty() || rankedIds.size <= 1) return rankedIds
        val preferred = rankedIds.filter { it in preferredSubIds }
        if (preferred.isEmpty() || preferred.size == rankedIds.size) return rankedIds
        // For example, ranked [a, b, c, d] with preferred {c, a} gives [a, c, b, d]. Preferred ids
        // absent from rankedIds are ignored.
        return preferred + rankedIds.filter { it !in preferredSubIds }
    }
}
