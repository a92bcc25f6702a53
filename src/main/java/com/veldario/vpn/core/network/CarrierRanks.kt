package com.veldario.vpn.core.network

import com.veldario.vpn.core.vpn.NetworkIdentity
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.NetworkInfo
import java.security.MessageDigest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Route-success ranks per network.
 *
 * The app asks the control plane which routes are proving out on the
 * current network, then reorders its candidate endpoints by that
 * server-derived score. Every failure path (flag off, no network, no
 * install id, no body, empty scores) leaves the candidate order
 * untouched.
 *
 * Only hashed route keys and scores are kept; the request carries the
 * scoped install id, the known ASN and the network class.
 *
 * [refresh] does network I/O and must be called from a coroutine;
 * [scoreFor] and [order] are synchronous.
 */
object CarrierRanks {
    private const val TAG = "VeldarioV22"

    /** How long fetched ranks stay fresh for a network. */
    const val CACHE_MS: Long = 30 * 60_000L

    @Serializable
    data class Route(
        @SerialName("route_hash") val routeHash: String = "",
        val score: Double = 0.0,
    )

    @Serializable
    internal data class Answer(
        val available: Boolean = false,
        val asn: Int? = null,
        val routes: List<Route> = emptyList(),
    )

    private data class Cached(
        val network: String,
        val at: Long,
        val scores: Map<String, Double>,
    )

    @Volatile
    private var cached: Cached? = null

    /** Lowercase hex sha256 of the route key, truncated to 16 hex chars. */
    fun hash(routeKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(routeKey.toByteArray(Charsets.UTF_8))
        // 32 digest bytes give 64 hex chars, and only the first 16 (8 bytes) are kept.
        return digest.joinToString("") { "%02x".format(it) }.take(16)
    }

    internal fun parse(body: String): Map<String, Double> {
        // Malformed JSON yields an empty map instead of throwing.
        val parsed = runCatching { V22Features.json.decodeFromString(Answer.serializer(), body) }
            .getOrNull() ?: return emptyMap()
        if (!parsed.available) return emptyMap()
        return parsed.routes
            .filter { it.routeHash.length >= 16 && it.score.isFinite() }
            .associate { it.routeHash.lowercase().take(16) to it.score }
    }

    /**
     * Ranker for one candidate: the server score of the first route
     * key that has one, or null when nothing applies (flag off, cache
     * empty/stale for [network], no scored route). Pure + cache-only —
     * safe to call from a tight ranking loop.
     */
    fun scoreFor(network: String?, routeKeys: List<String>, now: Long = System.currentTimeMillis()): Double? {
        if (!V22Features.current.carrierRank || network == null) return null
        val entry = cached ?: return null
        // The freshness window is half-open. An entry aged exactly CACHE_MS (1,800,000 ms) is
        // stale, and so is one stamped after now (negative age).
        if (entry.network != network || now - entry.at !in 0 until CACHE_MS) return null
        if (entry.scores.isEmpty()) return null
        // The first key that has a score wins, so routeKeys is in priority order.
        return routeKeys.firstNotNullOfOrNull { key ->
            if (key.isBlank()) null else entry.scores[hash(key)]
        }
    }

    /**
     * Refresh the cache for the current network when it is stale;
     * the cache is left as it was when nothing arrives.
     */
    suspend fun refresh(context: Context, now: Long = System.currentTimeMillis()) {
        if (!V22Features.current.carrierRank) {
            // Dropping the cache means re-enabling the flag always triggers a fresh fetch.
            cached = null
            return
        }
        val network = NetworkIdentity.current(context) ?: return
        cached?.let { if (it.network == network && now - it.at in 0 until CACHE_MS) return }
        val install = V22Features.installId(context) ?: return
        val url = V22Features.scopedUrl(
            "route-ranks",
            mapOf(
                "install_id" to install,
                "asn" to NetworkIdentity.knownAsn()?.toString(),
                "network" to NetworkInfo.networkType(),
            ),
        )
        val body = V22Features.get(url) ?: return
        val scores = parse(body)
        // Empty scores are cached too, so that network is not re-fetched until CACHE_MS passes. A
        // null body caches nothing.
        cached = Cached(network, now, scores)
        Log.i(TAG, "carrier ranks on $network: ${scores.size} route(s)")
    }

    // internal for tests
    internal fun setForTest(network: String?, scores: Map<String, Double>, at: Long) {
        cached = network?.let { Cached(it, at, scores) }
    }

    /**
     * Reorder [ids] so higher-scored routes come first, ties keeping
     * the caller's order. Unscored ids keep their relative order after
     * the scored ones; when nothing is scored the input list is
     * returned unchanged (same instance).
     */
    fun <T> order(ids: List<T>, score: (T) -> Double?): List<T> {
        val scored = ids.mapNotNull { id -> score(id)?.let { id to it } }
        if (scored.isEmpty()) return ids
        // sortedByDescending is stable, so equal scores keep the caller's order.
        val head = scored.sortedByDescending { it.second }.map { it.first }
        val headSet = head.toSet()
        val result = head + ids.filterNot { it in headSet }
        // Returns the original instance whenever scoring left the order unchanged, so callers can
        // detect "no reorder" by identity.
        return if (result == ids) ids else result
    }
}
