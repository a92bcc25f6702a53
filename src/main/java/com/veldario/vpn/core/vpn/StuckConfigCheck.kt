package com.veldario.vpn.core.vpn

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The stuck-config check: can this config move [BYTES] bytes through the local proxy? Tries the
 * Cloudflare URL first and Cachefly second. The verdict logic lives in [verdict] so it is
 * provable on the JVM.
 */
object StuckConfigCheck {
    /**
     * 320 × 1024, that is 320 KiB.
     */
    const val BYTES = 327_680

    private val URLS = listOf(
        "https://speed.cloudflare.com/__down?bytes=$BYTES",
        "http://cachefly.cachefly.net/1mb.test",
    )

    private const val CONNECT_TIMEOUT_MS = 8000L
    private const val READ_TIMEOUT_MS = 8000L
    /**
     * callTimeout bounds the whole call, including reading the body, so each attempt ends within
     * 20 s and a full run within about 40 s.
     */
    const val CAP_MS = 20_000L // the client's callTimeout

    const val DELAY_AFTER_CONNECT_MS = 20_000L

    /**
     * PASSED if any attempt read [wanted] bytes; STUCK if every attempt has a byte count and
     * none passed; otherwise UNJUDGED.
     */
    fun verdict(
        attempts: List<Attempt>,
        wanted: Long = BYTES.toLong(),
    ): Verdict {
        // A null count is treated as -1, so an attempt with no evidence can never pass.
        if (attempts.any { (it.bytes ?: -1L) >= wanted }) return Verdict.PASSED
        val judged = attempts.filter { it.bytes != null }
        // An empty list, or any attempt without a count, gives UNJUDGED rather than STUCK.
        return if (judged.isNotEmpty() && judged.size == attempts.size) {
            Verdict.STUCK
        } else {
            Verdict.UNJUDGED
        }
    }

    /**
     * One byte-accounted attempt against one URL. [bytes] is null when there is no evidence
     * that any transfer took place.
     */
    data class Attempt(val bytes: Long?)

    /**
     * Runs the check through the local HTTP proxy described by [info]; without one the verdict
     * is UNJUDGED.
     */
    fun run(info: LocalProxyInfo?): Verdict {
        if (info == null) return Verdict.UNJUDGED
        // Derived from the shared base client, with its own proxy, proxy authenticator and
        // timeouts.
        val client = base.newBuilder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(info.host, info.port)))
            .proxyAuthenticator { _, r ->
                if (r.request.header("Proxy-Authorization") != null) null
                else r.request.newBuilder()
                    .header("Proxy-Authorization", Credentials.basic(info.user, info.pass))
                    .build()
            }
            .followRedirects(true)
            .retryOnConnectionFailure(false)
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(CAP_MS, TimeUnit.MILLISECONDS)
            .build()
        val attempts = ArrayList<Attempt>(URLS.size)
        for (url in URLS) {
            val attempt = fetch(client, url)
            attempts += attempt
            when {
                (attempt.bytes ?: -1L) >= BYTES -> return verdict(attempts) // PASSED
                // No evidence on one URL ends the run as UNJUDGED, even if an earlier URL returned
                // a byte count.
                attempt.bytes == null -> return Verdict.UNJUDGED
            }
        }
        return verdict(attempts)
    }

    private fun fetch(client: OkHttpClient, url: String): Attempt {
        // Declared outside try so the IOException handler can report the partial count.
        var read = 0L
        return try {
            client.newCall(
                Request.Builder().url(url).header("Cache-Control", "no-cache").get().build()
            ).execute().use { r ->
                val body = r.body ?: return Attempt(0)
                val buf = ByteArray(16 * 1024)
                val stream = body.byteStream()
                // The last read can overshoot BYTES by up to one 16 KiB buffer, which the >=
                // checks accept.
                while (read < BYTES) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    read += n
                }
                Attempt(read)
            }
        } catch (_: ConnectException) {
            // No evidence that forwarding ever began.
            // java.net.NoRouteToHostException is also a ConnectException.
            Attempt(bytes = null)
        } catch (e: IOException) {
            // Preserve the bytes transferred before the failure.
            Attempt(read)
        } catch (_: Exception) {
            // Any other failure gives no byte evidence.
            Attempt(null)
        }
    }

    enum class Verdict { PASSED, STUCK, UNJUDGED }

    private val base: OkHttpClient by lazy { OkHttpClient() }
}
