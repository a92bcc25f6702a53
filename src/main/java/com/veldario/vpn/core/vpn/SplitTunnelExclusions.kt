package com.veldario.vpn.core.vpn

import java.util.LinkedHashSet

/**
 * Pure policy for per-app bypass. Kept free of Android types so every edge case is provable
 * on the JVM.
 */
object SplitTunnelExclusions {

    /**
     * Deterministically sanitize the persisted exclusion set. Dedupes, trims, drops blanks and
     * REMOVES the host's own package. Order is stable (first occurrence).
     */
    fun sanitize(excluded: Set<String>, selfPackage: String? = null): List<String> {
        val self = selfPackage?.trim()
        // Keeps the first spelling seen, so " a" and "a" collapse to one entry placed where " a"
        // appeared.
        val ordered = LinkedHashSet<String>()
        for (raw in excluded) {
            val pkg = raw.trim()
            if (pkg.isBlank()) continue
            // Both sides are trimmed, so " my.pkg " still removes self. A null selfPackage removes
            // nothing.
            if (pkg == self) continue
            ordered.add(pkg)
        }
        return ordered.toList()
    }

    /**
     * Keeps both spellings of each name: as given and lowercased.
     */
    fun processNames(excluded: List<String>): List<String> =
        excluded.flatMap { listOf(it, it.lowercase()) }.distinct()

    /**
     * Apply the sanitized set as bypass via [disallow]. A single invalid package must NOT abort
     * the whole bypass set, so each is isolated and skipped on error.
     */
    fun applyTo(excluded: Set<String>, selfPackage: String? = null, disallow: (String) -> Unit) {
        for (pkg in sanitize(excluded, selfPackage)) {
            try {
                disallow(pkg)
            } catch (_: IllegalArgumentException) {
                // Invalid — skip this one, keep applying the rest.
            }
        }
    }
}
