package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads the 2.2 kill switches from the server. Every failure is silent and leaves
 * the last known [current] values standing, which at startup is all-off.
 * Falls back across front domains via [FrontFirst].
 */
object V22Features {
    private const val TAG = "VeldarioV22"

    const val TIMEOUT_MS = 3_000
    private const val MAX_BODY_BYTES = 64 * 1024
    private const val MIN_GAP_MS = 60_000L

    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // A null or unknown value for a field with a default gets that default instead of failing
        // the whole parse.
        coerceInputValues = true
    }

    /**
     * Malformed JSON and a missing "features" both yield null, which leaves current unchanged.
     */
    internal fun parse(body: String): V22Switches? =
        runCatching { json.decodeFromString<Answer>(body).features }.getOrNull()

    @Serializable
    private data class Answer(val features: V22Switches? = null)

    /** The currently held switches. All-off by default. */
    @Volatile
    var current: V22Switches = V22Switches()
        internal set

    @Volatile
    private var lastCheckAt = 0L

    val slug: String
        get() = AppBrand.current.platformSlug

    /** Builds the app-scoped API URL; query entries with a null or blank value are left out. */
    fun scopedUrl(leaf: String, query: Map<String, String?>): String {
        val utf8 = StandardCharsets.UTF_8.name()
        // For example, "a" to " x y " and "b" to null give "a=x+y".
        val q = query.entries
            .filter { !it.value.isNullOrBlank() }
            .joinToString("&") { "${URLEncoder.encode(it.key, utf8)}=${URLEncoder.encode(it.value!!.trim(), utf8)}" }
        return "https://station.example".trimEnd('/') + "/api/v0/apps/" + URLEncoder.encode(slug, utf8) + "/" + leaf +
            (if (q.isEmpty()) "" else "?$q")
    }

    /** Skipped when called again within [MIN_GAP_MS] of the last check. */
    suspend fun refresh(context: Context, now: Long = System.currentTimeMillis()) {
        // A negative gap, from a clock moved backwards, does not throttle, and the first call
        // always runs because lastCheckAt starts at 0.
        if (now - lastCheckAt in 0 until MIN_GAP_MS) return
        // Stamped before the fetch, so a failed or skipped check also waits out the full gap.
        lastCheckAt = now
        val installId = installId(context) ?: return
        val url = scopedUrl(
            "latest-version",
            mapOf("platform" to "all", "install_id" to installId, "version_code" to "690"),
        )
        val body = get(url) ?: return
        val switches = parse(body) ?: return
        if (switches != current) Log.i(TAG, "2.2 switches: $switches")
        current = switches
    }

    /** The install id from local preferences; null when unreadable or shorter than 8 characters. */
    internal suspend fun installId(context: Context): String? =
        runCatching { DataStoreLocalAppPreferences(context.applicationContext).ensureInstallId() }
            .getOrNull()
            ?.takeIf { it.length >= 8 }

    /** Tries each [FrontFirst] candidate in turn, unless [fetcher] supplies the answer. */
    internal suspend fun get(url: String): String? = withContext(Dispatchers.IO) {
        val fetch = fetcher
        // With a fetcher set, no candidate is contacted, and a throwing fetcher reads as null.
        if (fetch != null) return@withContext runCatching { fetch(url) }.getOrNull()
        for (candidate in FrontFirst.candidates(url)) {
            val code = runCatching {
                val connection = (URL(candidate).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    // A 3xx is not followed; it is passed to fallsThrough as a plain code.
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "Veldario/1.0 Windows 3.0.2")
                }
                try {
                    val status = connection.responseCode
                    if (status in 200..299) {
                        val text = AppUpdateBoundedRead.read(connection.inputStream, MAX_BODY_BYTES)
                        // A 2xx whose body read gives null falls through to the status check below
                        // like any other code.
                        if (text != null) return@withContext text
                    }
                    status
                } finally {
                    connection.disconnect()
                }
            }.getOrElse { 0 }
            // A code that fallsThrough rejects ends the loop without trying the remaining
            // candidates. Exceptions arrive here as 0.
            if (!FrontFirst.fallsThrough(code)) return@withContext null
        }
        null
    }

    // — test seams —

    /** Replaces the network read with a canned answer. Null restores the real call. */
    @Volatile
    internal var fetcher: ((String) -> String?)? = null

    internal fun resetForTest() {
        current = V22Switches()
        lastCheckAt = 0L
        fetcher = null
    }
}
