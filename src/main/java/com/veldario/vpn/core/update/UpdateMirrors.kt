package com.veldario.vpn.core.update

import com.veldario.vpn.brand.AppBrand

/**
 * Builds and orders the list of download URLs for a release, so a download
 * can fall through to another host when one fails.
 */
object UpdateMirrors {

    /** Upper bound on the number of URLs returned by [forRelease]. */
    private const val MAX_MIRRORS = 4

    /** Safety allow-list for the installer file name we will graft onto the
     *  brand's mirror bases. Keeps a crafted manifest from path-traversing,
     *  etc. */
    private val SAFE_NAME = Regex("^[A-Za-z0-9._-]{1,96}\\.exe$")

    /**
     * The brand's own mirror bases, in preference order. Keyed per brand so
     * one brand never gets another brand's mirrors; unknown brands get none.
     */
    internal fun brandBases(brand: AppBrand = AppBrand.current): List<String> = when (brand.key) {
        // Brands are matched by key, so each list is reachable only from its own brand; any other
        // key gets no derived mirrors.
        AppBrand.wedBaZ.key -> listOf(
            "https://brand-one.example/apps/windows/",
            "https://app.brand-one.example/apps/windows/",
        )
        AppBrand.veldario.key -> listOf(
            "https://app.brand-two.example/apps/windows/",
            "https://brand-two.example/apps/windows/",
        )
        else -> emptyList()
    }

    /**
     * The host that [order] moves to the front of the list while the tunnel
     * is down, or null when the brand has none.
     */
    internal fun frontHost(brand: AppBrand = AppBrand.current): String? = when (brand.key) {
        // Only this brand has a front host, so for every other brand [order] returns the cleaned
        // list unchanged.
        AppBrand.wedBaZ.key -> "brand-one.example"
        else -> null
    }

    /**
     * The mirror download list for a release: the manifest's own mirrors
     * first, then the brand's mirror bases with the primary URL's file name
     * appended (only when that name passes [SAFE_NAME]). Entries are trimmed,
     * blanks and the primary URL itself are dropped, every entry must pass
     * [allowed], and the result is de-duplicated and capped at [MAX_MIRRORS].
     * Returns an empty list when there is no usable primary URL.
     */
    fun forRelease(
        latest: AppLatestVersion,
        allowed: (String) -> Boolean,
        brand: AppBrand = AppBrand.current,
    ): List<String> {
        val primary = latest.apkUrl?.trim().orEmpty()
        if (primary.isEmpty()) return emptyList()

        val fileName = runCatching { java.net.URI(primary).path.substringAfterLast('/') }
            .getOrNull()?.takeIf { SAFE_NAME.matches(it) }
        // Without a safe file name, only the manifest's own mirrors remain.
        val derived = if (fileName == null) emptyList()
        else brandBases(brand).map { it + fileName }

        // Trimming happens before the primary comparison and de-duplication. distinct runs before
        // take, so repeats never use up one of the four slots.
        return (latest.mirrors + derived)
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != primary && allowed(it) }
            .distinct()
            .take(MAX_MIRRORS)
    }

    /**
     * Reorder a download list by current connectivity:
     *  - tunnel up, or no front host for the brand → the cleaned list keeps
     *    its order;
     *  - otherwise → URLs on the brand's front host lead, the rest follow.
     *
     * The input is only trimmed, stripped of blanks and de-duplicated; no URL
     * is added.
     */
    fun order(
        urls: List<String>,
        tunnelUp: Boolean,
        brand: AppBrand = AppBrand.current,
    ): List<String> {
        val cleaned = urls.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val front = frontHost(brand) ?: return cleaned
        if (tunnelUp) return cleaned
        // partition keeps the relative order in both halves. A URL whose host can't be parsed
        // never matches and stays in the direct part.
        val (fronted, direct) = cleaned.partition { host(it) == front }
        return fronted + direct
    }

    /** Lowercased host of [url], or null if it can't be parsed. */
    private fun host(url: String): String? =
        runCatching { java.net.URI(url).host?.lowercase(java.util.Locale.US) }.getOrNull()
}
