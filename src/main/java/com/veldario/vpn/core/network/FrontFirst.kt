/*
 * Sends a JSON POST to the app's main host and returns an HttpAnswer. It first tries the brand's
 * front base URL directly, then the original URL, and last the original URL through the VPN's
 * local HTTP proxy while the VPN is connected. candidates builds the ordered list of URLs, and
 * postJson walks it through direct, using HttpURLConnection. fallsThrough decides which status
 * codes move on to the next route, and tunnel, using OkHttp, is the final fallback. The two
 * override hooks, when set, take the place of direct or tunnel, and a null result from a hook lets
 * the real call run.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.HttpAnswer
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.LocalProxyInfo
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnLocalProxy
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object FrontFirst {

    const val MAIN_HOST = "app.veldario.com"

    /**
     * Volatile so that a hook set on one thread is seen by coroutines running on IO threads.
     */
    @Volatile internal var tunnelOverride: (suspend (String, String, Map<String, String>) -> HttpAnswer?)? = null
    @Volatile internal var directOverride: (suspend (String, String, Map<String, String>) -> HttpAnswer?)? = null

    /**
     * Redirects are not followed, so a 3xx answer reaches fallsThrough. tunnel derives a per-call
     * client from this one with newBuilder.
     */
    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder().followRedirects(false).build()
    }

    /**
     * Any other brand gives null, which leaves candidates with only the original endpoint.
     */
    fun frontBase(brand: AppBrand = AppBrand.current): String? = when (brand.key) {
        AppBrand.wedBaZ.key -> "https://wedbaz.com"
        AppBrand.veldario.key -> "https://panel.veldario.com"
        else -> null
    }

    // For https URLs on the main host, the brand's front base is tried first, then the original URL.
    fun candidates(
        endpoint: String,
        brand: AppBrand = AppBrand.current,
    ): List<String> {
        val uri = runCatching { URI(endpoint) }.getOrNull() ?: return listOf(endpoint)
        // Only default-port https on the main host is rewritten, so an explicit ":443" keeps the
        // list to one entry.
        if (!"https".equals(uri.scheme, true) ||
            !MAIN_HOST.equals(uri.host, true) ||
            uri.port != -1
        ) return listOf(endpoint)
        val front = frontBase(brand) ?: return listOf(endpoint)
        val path = (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
        return listOf(front + path, endpoint)
    }

    /**
     * True means try the next route: 0 means no HTTP answer at all. Codes such as 200, 400, 401
     * and 429 are treated as final.
     */
    fun fallsThrough(code: Int): Boolean =
        code == 0 ||
        code in 300..399 ||
        code == 403 ||
        code == 404 ||
        code == 405 ||
        code == 421 ||
        code >= 500

    // Tries each candidate directly; if none gives a final answer, retries through the local VPN proxy.
    suspend fun postJson(
        endpoint: String,
        body: String,
        headers: Map<String, String> = emptyMap(),
        connectTimeoutMs: Int = 10_000,
        readTimeoutMs: Int = 20_000,
        brand: AppBrand = AppBrand.current,
        isFinal: (HttpAnswer) -> Boolean = { false },
    ): HttpAnswer {
        // Code 0 stands for no answer and is returned if every route fails outright.
        var last = HttpAnswer(0)
        for (candidate in candidates(endpoint, brand)) {
            val answer = directOverride?.invoke(candidate, body, headers)
                ?: direct(candidate, body, headers, connectTimeoutMs, readTimeoutMs)
            // isFinal lets the caller accept a code that fallsThrough would skip, such as a 404 it
            // treats as meaningful.
            if (!fallsThrough(answer.code) || isFinal(answer)) return answer else last = answer
        }
        // The tunnel gets the original endpoint, not the front URLs. An exception or a missing
        // live proxy both end as null.
        val viaTunnel = runCatching { tunnelOverride?.invoke(endpoint, body, headers) ?: tunnel(endpoint, body, headers, connectTimeoutMs, readTimeoutMs) }.getOrNull()
        // A tunnel answer with code 0 is ignored, so the last direct answer, possibly a 5xx with a
        // body, is returned instead.
        if (viaTunnel != null && viaTunnel.code != 0) {
            return viaTunnel
        }
        return last
    }

    private suspend fun direct(
        endpoint: String,
        body: String,
        headers: Map<String, String>,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpAnswer = withContext(Dispatchers.IO) {
        val conn = try {
            URL(endpoint).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            return@withContext HttpAnswer(0)
        }
        try {
            conn.requestMethod = "POST"
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            // Caller headers are applied after the defaults, so they can replace Content-Type or
            // Accept.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request, and any failure lands in the catch as code
            // 0.
            val code = conn.responseCode
            // errorStream can be null, which gives empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // Reads at most 64 KiB of the body.
            val text = stream?.use { it.readNBytes(65_536).toString(Charsets.UTF_8) } ?: ""
            // Only the seconds form of Retry-After parses; an HTTP-date gives null.
            val retryAfter = conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
            HttpAnswer(code, text, retryAfter)
        } catch (e: Exception) {
            HttpAnswer(0)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A snapshot that throws counts as not connected, so no proxy is used.
     */
    internal fun liveProxy(): LocalProxyInfo? =
        VpnLocalProxy.info?.takeIf {
            runCatching { VeldarioVpnStatusStore.snapshot().phase }.getOrNull() ==
                VpnConnectionPhase.Connected
        }

    private suspend fun tunnel(
        endpoint: String,
        body: String,
        headers: Map<String, String>,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpAnswer? {
        val proxy = liveProxy() ?: return null
        return withContext(Dispatchers.IO) {
            val client = baseClient.newBuilder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.host, proxy.port)))
                .proxyAuthenticator { _, response ->
                    if (response.request.header("Proxy-Authorization") != null) return@proxyAuthenticator null
                    // Re-reads the proxy info when challenged, so the current user and pass are
                    // used.
                    val cur = VpnLocalProxy.info ?: return@proxyAuthenticator null
                    response.request.newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(cur.user, cur.pass))
                        .build()
                }
                .connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
            val request = Request.Builder()
                .url(endpoint)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .build()
            // Connect, timeout and auth failures all become code 0, which postJson then discards.
            runCatching {
                client.newCall(request).execute().use { response ->
                    val text = response.body?.byteStream()?.use { it.readNBytes(65_536).toString(Charsets.UTF_8) }.orEmpty()
                    HttpAnswer(response.code, text, response.header("Retry-After")?.trim()?.toLongOrNull())
                }
            }.getOrDefault(HttpAnswer(0))
        }
    }
}
