/*
 * Assigns a server to a category from its display name and sorts categories for display. resolve
 * cleans the name, then tries whole-word, case-insensitive markers built from the canonical
 * category ids in list order. The first match wins; if none matches, a new uncategorized category
 * is built.
 */
package com.veldario.vpn.core.config

import java.text.Normalizer

public object ServerCategoryPolicy {
    public const val REALITY_ID: String = "reality"
    public const val CDN_ID: String = "cdn"
    public const val VIP_ID: String = "vip"
    public const val HTTP_ID: String = "http"
    public const val UNCATEGORIZED_ID: String = "uncategorized"

    /**
     * Declared before canonicalCategories, but rankOf reads that list only when compare runs,
     * after the object has finished initializing.
     */
    public val comparator: Comparator<ServerCategory> =
        compareBy<ServerCategory>(::rankOf)
            .thenBy { it.label.lowercase() }
            .thenBy(ServerCategory::id)

    private val canonicalCategories: List<ServerCategory> = listOf(
        ServerCategory(id = REALITY_ID, label = "Reality", explicit = true),
        ServerCategory(id = CDN_ID, label = "CDN", explicit = true, cdn = true),
        ServerCategory(id = VIP_ID, label = "VIP", explicit = true),
        ServerCategory(id = HTTP_ID, label = "HTTP", explicit = true),
    )

    // The category id must appear as a whole word (not inside letters or digits).
    private val categoryMarkers: List<Pair<ServerCategory, Regex>> =
        canonicalCategories.map { category ->
            category to Regex(
                "(?<![\\p{L}\\p{N}])${Regex.escape(category.id)}(?![\\p{L}\\p{N}])",
                RegexOption.IGNORE_CASE,
            )
        }

    public fun resolve(displayName: String?): ServerCategory {
        val normalizedDisplayName = cleanDisplay(displayName)
        // List order breaks ties: "CDN Reality" resolves to Reality because Reality is checked
        // first; "myvip" matches nothing, while "VIP-2" matches VIP.
        return categoryMarkers.firstOrNull { (_, marker) ->
            marker.containsMatchIn(normalizedDisplayName)
        }?.first ?: ServerCategory(
            id = UNCATEGORIZED_ID,
            label = "Uncategorized",
        )
    }

    // Canonical categories keep their list order; unknown ones follow, uncategorized is last.
    private fun rankOf(category: ServerCategory): Int =
        canonicalCategories.indexOfFirst { it.id == category.id }
            .takeIf { it >= 0 }
            ?: if (category.id == UNCATEGORIZED_ID) Int.MAX_VALUE else canonicalCategories.size

    /**
     * NFKC folds compatibility forms such as fullwidth letters into plain ones before matching,
     * and a null name matches no marker, so it resolves to uncategorized.
     */
    private fun cleanDisplay(raw: String?): String =
        WHITESPACE.replace(Normalizer.normalize(raw.orEmpty(), Normalizer.Form.NFKC).trim(), " ")

    private val WHITESPACE: Regex = Regex("\\s+")
}
