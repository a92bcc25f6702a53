/*
 * Finds the public egress IP and country by fetching a plain-text trace endpoint and parsing its
 * `ip` and `loc` lines into a `VerifiedEgress`. `verify` fetches over a direct `HttpURLConnection`
 * through `verifyWith`, and `verifyThroughProxy` fetches with an OkHttp client routed through an
 * authenticated local HTTP proxy. Both pass their fetch function to `verifyBodies`, which retries
 * and returns the first verified result or the last failure reason.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.network.VeldarioRedactor
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

object VpnEgressVerifier {
    // Cloudflare's trace endpoint: plain `key=value` lines, including ip and loc.
    private const val CLOUDFLARE_TRACE_URL = "https://speed.cloudflare.com/cdn-cgi/trace"
    // Per-attempt timeout; a few attempts keep worst-case latency bounded.
    private const val PROBE_TIMEOUT_MS = 8_000

    private const val PROBE_ATTEMPTS = 3
    private const val PROBE_RETRY_MS = 1_500L

    private val proxyBase: OkHttpClient by lazy { OkHttpClient() }

    sealed interface Result {
        data class Verified(val egress: VerifiedEgress) : Result

        data class Unavailable(val reason: String) : Result
    }

    fun verify(
        nowMillis: Long = System.currentTimeMillis()
    ): Result = verifyWith(nowMillis) { url -> URL(url).openConnection() as HttpURLConnection }

    /**
     * Runs the egress probe through the local HTTP proxy instead of the
     * system VPN network.
     */
    fun verifyThroughProxy(
        info: LocalProxyInfo?,
        nowMillis: Long = System.currentTimeMillis()
    ): Result {
        // With no proxy info, nothing is sent and a fixed reason is returned.
        if (info == null) return Result.Unavailable("egress_no_local_proxy")
        val client = proxyBase.newBuilder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(info.host, info.port)))
            .proxyAuthenticator { _, response ->
                if (response.request.header("Proxy-Authorization") != null) return@proxyAuthenticator null
                // The header is added only if the failed request lacked it, so a second 407 with
                // the same credentials returns null and ends the call instead of retrying forever.
                response.request.newBuilder()
                    .header("Proxy-Authorization", Credentials.basic(info.user, info.pass))
                    .build()
            }
            .followRedirects(false)
            .retryOnConnectionFailure(false)
            .connectTimeout(PROBE_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(PROBE_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout((PROBE_TIMEOUT_MS * 2).toLong(), TimeUnit.MILLISECONDS)
            .build()
        return verifyBodies(nowMillis) { url ->
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            // A non-2xx status throws from `check`, so `verifyBodies` reports it as
            // `egress_probe_failed:http_<code>`.
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "http_${response.code}" }
                // A missing body becomes an empty string, which the parser rejects as unparseable.
                response.body?.string().orEmpty()
            }
        }
    }

    internal fun verifyWith(
        nowMillis: Long,
        open: (String) -> HttpURLConnection
    ): Result = verifyBodies(nowMillis) { url -> traceBody(open(url)) }

    internal fun verifyBodies(
        nowMillis: Long,
        fetch: (String) -> String
    ): Result {
        // Returned only if the loop runs zero times.
        var last: Result = Result.Unavailable("egress_probe_not_attempted")
        // In the worst case there are three failed fetches and two 1.5 s waits, with no wait after
        // the last attempt.
        repeat(PROBE_ATTEMPTS) { attempt ->
            val outcome = runCatching { fetch(CLOUDFLARE_TRACE_URL) }
                .fold(
                    onSuccess = { body ->
                        parseCloudflareTrace(body, nowMillis, source = "vpn_network")
                            ?: Result.Unavailable("egress_response_unparseable")
                    },
                    onFailure = { error ->
                        Result.Unavailable(
                            "egress_probe_failed:" + VeldarioRedactor.redact(
                                error.message ?: error.javaClass.simpleName
                            ).take(MAX_REASON_LENGTH)
                        )
                    }
                )
            // The first verified parse ends the probe, and later attempts are skipped.
            if (outcome is Result.Verified) return outcome
            last = outcome
            // An interrupted wait keeps the interrupt flag and ends the probe with the latest reason.
            if (attempt < PROBE_ATTEMPTS - 1) {
                try {
                    Thread.sleep(PROBE_RETRY_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return last
                }
            }
        }
        return last
    }

    internal fun parseCloudflareTrace(
        body: String,
        nowMillis: Long,
        source: String = "vpn_network"
    ): Result.Verified? {
        val values = body.lineSequence()
            .mapNotNull { line ->
                val separator = line.indexOf('=')
                if (separator <= 0) null else line.take(separator) to line.drop(separator + 1).trim()
            }
            .toMap()
        val publicIp = values["ip"] ?: return null
        // This checks only length and characters, not whether the text is a well-formed address.
        if (!isSafeIpText(publicIp)) return null
        // A missing `loc` is looked up as an empty code and must still resolve to a known country,
        // or the result is null.
        val country = CountryResolver.byCode(values["loc"] ?: "")
        if (!country.isKnown) return null
        return Result.Verified(
            VerifiedEgress(
                ip = publicIp,
                countryCode = country.code,
                countryName = country.englishName,
                verifiedAtMillis = nowMillis,
                source = source
            )
        )
    }

    private fun traceBody(connection: HttpURLConnection): String {
        connection.connectTimeout = PROBE_TIMEOUT_MS
        connection.readTimeout = PROBE_TIMEOUT_MS
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.requestMethod = "GET"
        return try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs even when reading throws, so the connection is released on failure.
            connection.disconnect()
        }
    }

    private fun isSafeIpText(value: String): Boolean =
        value.length in 3..45 && value.all {
            it.isDigit()
                || it == '.'
                || it == ':'
                || it in 'a'..'f'
                || it in 'A'..'F'
        }

    /**
     * This caps the redacted error text in failure reasons.
     */
    private const val MAX_REASON_LENGTH = 120

    // Stable reason strings for download failures.
    internal fun downloadFailureReason(status: Int, reason: Int): String =
        "egress_download_failed:$status:$reason"

    internal fun downloadInterruptedReason(): String = "egress_download_interrupted"
}
