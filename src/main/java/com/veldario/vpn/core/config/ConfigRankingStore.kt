/*
 * Fetches route rankings over HTTP, decodes the JSON into a map from route key to score and caches
 * it for lookups. refresh runs fetch on the IO dispatcher, then parseRankings, and only after a
 * successful parse replaces the cached map and passes the decoded ASN to NetworkIdentity. Any
 * failure while connecting, reading or parsing leaves the previous map in place.
 */
package com.veldario.vpn.core.config

import com.veldario.vpn.core.vpn.NetworkIdentity
import com.veldario.vpn.platform.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Holds per-route rankings fetched from the config-rankings endpoint and
 * passes the ASN reported alongside them to [NetworkIdentity].
 */
internal object ConfigRankingStore {
    private val TAG = "VeldarioVpn"
    const val ENABLED: Boolean = true

    @Volatile var endpoint: String =
        ("https://api.service.example".trimEnd('/') + "/api/v0/app/config-rankings?platform=android")

    @Volatile private var rankByRouteKey: Map<String, Int> = emptyMap()

    /** Score for a route key (null = unranked). */
    fun rankFor(routeKey: String?): Int? {
        if (!ENABLED) return null
        if (routeKey.isNullOrBlank()) return null
        return rankByRouteKey[routeKey]
    }

    /** Fetch rankings and cache them. No-op when disabled; silent-fail when unreachable. */
    suspend fun refresh() {
        if (!ENABLED) return
        val body = fetch() ?: return
        // If parsing throws, refresh returns before the cache or the ASN is touched.
        val parsed = runCatching { parseRankings(body) }.getOrNull() ?: return
        rankByRouteKey = parsed
        // The body is decoded a second time here, and the ASN is null when the field is absent or
        // decoding fails.
        NetworkIdentity.rememberAsn(null, parseAsn(body))
    }

    private suspend fun fetch(): String? = withContext(Dispatchers.IO) {
        val connection: HttpURLConnection = try {
            (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Accept", "application/json")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "config-rankings connect failed: ${t.javaClass.simpleName}")
            return@withContext null
        }
        try {
            val code = connection.responseCode
            // For a status outside 200 to 299 this returns null, and the finally block still
            // disconnects.
            if (code !in 200..299) return@withContext null
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (t: Throwable) {
            Log.w(TAG, "config-rankings read/parse failed: ${t.javaClass.simpleName}")
            null
        } finally {
            connection.disconnect()
        }
    }

    internal fun parseAsn(body: String): Int? =
        runCatching { json.decodeFromString(RankingsResponse.serializer(), body).asn }.getOrNull()

    internal fun parseRankings(body: String): Map<String, Int> {
        val resp = json.decodeFromString(RankingsResponse.serializer(), body)
        // When available is false the empty map still replaces the cache in refresh, which clears
        // all earlier rankings.
        if (!resp.available) return emptyMap()
        // With duplicate route keys, associate keeps the last entry, so keys a:100 and then a:300
        // give a:300.
        return resp.rankings
            .filter { it.routeKey.isNotBlank() }
            .associate { it.routeKey to it.scoreKbps }
    }

    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    @Serializable
    private data class RankingsResponse(
        val available: Boolean = false,
        val asn: Int? = null,
        val rankings: List<RankingEntry> = emptyList(),
    )

    @Serializable
    private data class RankingEntry(
        @SerialName("route_key") val routeKey: String = "",
        @SerialName("score_kbps") val scoreKbps: Int = 0,
    )
}
