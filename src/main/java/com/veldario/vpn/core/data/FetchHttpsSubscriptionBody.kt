/*
 * Downloads a subscription body over HTTPS and turns its headers into usage and announcement data.
 * The public fetch tries mirror candidates in order and hands each to a single-request loop that
 * follows redirects by hand. That loop hashes every answer, so a non-2xx refusal carries its
 * evidence to the trust check. The last two functions parse the panel's `subscription-userinfo`,
 * `profile-title` and `announce` headers, whether plain or in `base64:` form.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.network.SubscriptionSignatureV2
import com.veldario.vpn.core.network.VeldarioPanelAllowlist
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.time.Instant
import java.util.Base64
import java.util.Locale
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The size check runs after each write, so exactly 4,194,304 bytes passes and anything larger
 * fails.
 */
private const val MAX_SUBSCRIPTION_BODY_BYTES = 4 * 1024 * 1024
/**
 * The loop runs MAX_REDIRECTS + 1 = 6 times: the first request plus up to five redirects.
 */
private const val MAX_REDIRECTS = 5
private const val CONNECT_TIMEOUT_MS = 10_000
private const val READ_TIMEOUT_MS = 15_000

/**
 * Fetches a subscription over HTTPS: each mirror candidate of [url] in turn, redirects followed
 * only to fetchable subscription URLs, the answer checked by [SubscriptionTrust]. A signed answer's
 * mirror list is remembered for the next fetch. Failures are [SubscriptionImportException]s; the
 * last candidate's failure is the one thrown.
 */
suspend fun fetchHttpsSubscriptionBody(url: String): ManualSubscriptionFetch = withContext(Dispatchers.IO) {
    var failure: SubscriptionImportException? = null
    for (candidate in SubscriptionMirrors.candidates(url.trim())) {
        // If building auth fails, the request goes out without the nonce and app headers.
        val auth = runCatching { SubscriptionRequestAuth.forLink(candidate) }.getOrNull()
        try {
            val fetch = SubscriptionTrust.accept(candidate, auth, fetchOnce(candidate, auth))
            // Mirrors are stored under the trimmed original URL, not the candidate, and only for
            // signed answers.
            if (fetch.signed) SubscriptionMirrors.remember(url.trim(), fetch.mirrors, candidate)
            return@withContext fetch
        } catch (error: SubscriptionImportException) {
            // Only non-2xx answers from fetchOnce carry evidence; those go through the trust
            // refusal, and the reason it returns decides the break below.
            failure = if (error.evidence != null) SubscriptionTrust.refusal(candidate, auth, error) else error
            // A refusal from the panel itself is final; another mirror would answer the same.
            if (failure.reason == SubscriptionImportErrorReason.PanelRefused) break
        }
    }
    // With no candidates at all, failure stays null and PanelUnreachable is thrown.
    throw failure ?: SubscriptionImportException(SubscriptionImportErrorReason.PanelUnreachable)
}

private fun fetchOnce(url: String, auth: SubscriptionRequestAuth?): ManualSubscriptionFetch {
    var current = url
    // This starts from the first URL and is ANDed at every hop, so one unlisted hop keeps it false
    // for the rest of the chain.
    var allHopsListed = VeldarioPanelAllowlist.isAllowedSubscriptionUrl(current)
    repeat(MAX_REDIRECTS + 1) {
        val connection = try {
            // A malformed URL, or a connection that is not HTTP (a failed cast), is reported as
            // PanelUnreachable.
            URL(current).openConnection() as HttpURLConnection
        } catch (error: Exception) {
            throw SubscriptionImportException(SubscriptionImportErrorReason.PanelUnreachable)
        }
        try {
            // Redirects are handled by hand so that each Location can be checked before it is
            // requested.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "text/plain, */*")
            auth?.let {
                connection.setRequestProperty(SubscriptionSignatureV2.NONCE_HEADER, it.nonce)
                it.appHeader?.let { header -> connection.setRequestProperty(SubscriptionSignatureV2.APP_HEADER, header) }
            }
            // SocketTimeoutException and SSLException are subclasses of IOException, so they have
            // to be caught before the general IOException.
            val status = try {
                connection.responseCode
            } catch (error: SocketTimeoutException) {
                throw SubscriptionImportException(SubscriptionImportErrorReason.NetworkTimeout)
            } catch (error: SSLException) {
                throw SubscriptionImportException(SubscriptionImportErrorReason.SecureConnectionUnsupported)
            } catch (error: IOException) {
                throw SubscriptionImportException(SubscriptionImportErrorReason.PanelUnreachable)
            }
            if (status in 300..399) {
                val location = connection.getHeaderField("Location")
                    ?: throw SubscriptionImportException(SubscriptionImportErrorReason.PanelUnreachable)
                val next = runCatching { URI(current).resolve(location).toString() }.getOrNull()
                // A hop to anything but a fetchable subscription URL is not followed.
                if (next == null || !VeldarioPanelAllowlist.isFetchableSubscriptionUrl(next)) {
                    throw SubscriptionImportException(SubscriptionImportErrorReason.PanelUnreachable, status)
                }
                allHopsListed = allHopsListed && VeldarioPanelAllowlist.isAllowedSubscriptionUrl(next)
                current = next
                // This ends only the current iteration; the finally block still disconnects, and
                // the next iteration requests next.
                return@repeat
            }
            // Only headers in the captured list that are actually present are kept.
            val headers = SubscriptionSignatureV2.CAPTURED_HEADERS.mapNotNull { name ->
                connection.getHeaderField(name)?.let { name to it }
            }.toMap()
            val bytes = try {
                // The error stream may be null for a non-2xx answer, and readBounded then returns
                // an empty body.
                readBounded(if (status in 200..299) connection.inputStream else connection.errorStream)
            } catch (error: SocketTimeoutException) {
                throw SubscriptionImportException(SubscriptionImportErrorReason.NetworkTimeout)
            } catch (error: IOException) {
                throw SubscriptionImportException(SubscriptionImportErrorReason.PanelUnreachable)
            }
            // The hash is taken before the status check so that a refusal's evidence includes it.
            val bodySha256Hex = SubscriptionSignatureV2.sha256Hex(bytes)
            if (status !in 200..299) {
                throw SubscriptionImportException(
                    reason = SubscriptionImportErrorReason.PanelRefused,
                    httpStatus = status,
                    message = "subscription source answered HTTP $status",
                    evidence = SubscriptionAnswerEvidence(status, bodySha256Hex, headers, allHopsListed),
                )
            }
            val body = bytes.toString(Charsets.UTF_8)
            // A body of only whitespace counts as empty even with a 2xx status.
            if (body.isBlank()) throw SubscriptionImportException(SubscriptionImportErrorReason.EmptyResponse, status)
            return ManualSubscriptionFetch(
                body = body,
                usage = subscriptionUsage(headers["subscription-userinfo"], headers["profile-title"]),
                announcement = subscriptionAnnouncement(headers["announce"], headers["support-url"]),
                bodySha256Hex = bodySha256Hex,
                status = status,
                capturedHeaders = headers,
                finalUrl = current,
                allHopsListed = allHopsListed,
            )
        } finally {
            connection.disconnect()
        }
    }
    // Reached only after six answers in a row were accepted redirects.
    throw SubscriptionImportException(SubscriptionImportErrorReason.PanelUnreachable)
}

private fun readBounded(stream: java.io.InputStream?): ByteArray {
    if (stream == null) return ByteArray(0)
    stream.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            // Because the check follows a whole 16 KiB write, up to one buffer beyond the cap is
            // held before the failure.
            if (out.size() > MAX_SUBSCRIPTION_BODY_BYTES) {
                throw SubscriptionImportException(SubscriptionImportErrorReason.ResponseTooLarge)
            }
        }
        return out.toByteArray()
    }
}

/**
 * Reads `subscription-userinfo` (`upload=…; download=…; total=…; expire=<epoch seconds>`) and the
 * profile title, which may be given as `base64:<text>`. Null when neither header is present.
 */
internal fun subscriptionUsage(userInfo: String?, profileTitle: String?): ManualSubscriptionUsage? {
    // The prefix match ignores case, and substring(7) drops "base64:". A decode failure gives a
    // null title, and that still counts as absent below.
    val title = profileTitle?.trim()?.let { raw ->
        if (raw.startsWith("base64:", ignoreCase = true)) {
            runCatching { String(Base64.getDecoder().decode(raw.substring(7).trim()), Charsets.UTF_8) }.getOrNull()
        } else {
            raw
        }
    }?.trim()?.takeIf { it.isNotEmpty() }
    // Null only when both headers are missing or empty; either one alone still produces usage.
    if (userInfo.isNullOrBlank() && title == null) return null
    // Parts without '=' or a numeric value are skipped, and a repeated key keeps its last value.
    // For example, "upload=10; download=20; total=100; expire=0" gives used 30, limit 100 and an
    // empty expiry, because 0 is filtered below.
    val fields = userInfo.orEmpty().split(';').mapNotNull { part ->
        val key = part.substringBefore('=', "").trim().lowercase(Locale.ROOT)
        val value = part.substringAfter('=', "").trim().toLongOrNull()
        if (key.isEmpty() || value == null) null else key to value
    }.toMap()
    val used = (fields["upload"] ?: 0L) + (fields["download"] ?: 0L)
    val expire = fields["expire"]?.takeIf { it > 0 }
    return ManualSubscriptionUsage(
        expiresAt = expire?.let { Instant.ofEpochSecond(it).toString() }.orEmpty(),
        trafficLimitBytes = (fields["total"] ?: 0L).coerceAtLeast(0L),
        trafficUsedBytes = used.coerceAtLeast(0L),
        profileTitle = title,
    )
}

/** The panel's `announce` notice (plain or `base64:`), keyed by a hash of its text. */
internal fun subscriptionAnnouncement(announce: String?, supportUrl: String?): ManualSubscriptionAnnouncement? {
    // A missing or blank header, or a base64 payload that fails to decode or decodes to blank,
    // yields null.
    val raw = announce?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val text = if (raw.startsWith("base64:", ignoreCase = true)) {
        runCatching { String(Base64.getDecoder().decode(raw.substring(7).trim()), Charsets.UTF_8) }.getOrNull()
    } else {
        raw
    }?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The title is the first line of the decoded text, trimmed and capped at 120 characters.
    val title = text.lineSequence().first().trim().take(120)
    return ManualSubscriptionAnnouncement(
        id = "announce-" + SubscriptionSignatureV2.sha256Hex(text.toByteArray(Charsets.UTF_8)).take(16),
        title = title,
        detail = text,
        supportUrl = supportUrl?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) }.orEmpty(),
    )
}
