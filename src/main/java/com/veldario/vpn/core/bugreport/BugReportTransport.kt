package com.veldario.vpn.core.bugreport

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.network.FrontFirst
import com.veldario.vpn.core.supportinbox.ReplyKeys
import com.veldario.vpn.core.telemetry.TelemetryGate

/**
 * Posts a [BugReportBody] to the app's `support-report` endpoint.
 *
 * Nothing is sent unless [TelemetryGate.allows] the endpoint; otherwise [deliver]
 * returns [BugReportOutcome.Retry] without posting.
 *
 * Results map as follows:
 *
 *  - 2xx → [BugReportOutcome.Delivered], carrying the sanitized receipt fields;
 *  - 429 → [BugReportOutcome.Retry], honoring Retry-After;
 *  - other codes below 500 (except 0 and 408) → [BugReportOutcome.Rejected];
 *  - 0, 408 and 5xx → [BugReportOutcome.Retry], honoring Retry-After.
 *
 * A 401 sent with a bearer is retried once anonymously, and a 413 is retried with
 * a smaller body, within at most [MAX_STEPS] posts.
 *
 * @param endpoint the report URL.
 * @param tokenProvider the app's bearer, or null for anonymous submission; sent as
 *   `Authorization: Bearer …` only when present.
 * @param post the HTTP call; defaults to [FrontFirst.postJson].
 */
class BugReportTransport(
    private val endpoint: String = defaultEndpoint(),
    private val tokenProvider: () -> String? = { null },
    private val post: suspend (String, String, String?) -> HttpAnswer = ::httpPost,
) {

    suspend fun deliver(body: BugReportBody): BugReportOutcome {
        if (!TelemetryGate.allows(endpoint)) return BugReportOutcome.Retry()

        // Shrink the body to fit the wire cap before encoding.
        var current = fit(body)

        // A throwing provider or a blank token means an anonymous submission.
        var usedToken: String? = runCatching { tokenProvider() }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        // Each pass posts once. Only the 401 and 413 branches continue the loop; every other code
        // returns. For example, 401, 413, 413 leaves a fourth post with no token, screenshot or
        // log tail.
        repeat(MAX_STEPS) {
            // Encoded again on each pass because the previous answer may have shrunk the body.
            val json = bugReportJson.encodeToString(BugReportBody.serializer(), current)
            val answer = post(endpoint, json, usedToken)

            // 2xx — accepted. The receipt is parsed best-effort; its fields are
            // trimmed, length-limited and sanitized before they are handed on.
            if (answer.code in 200..299) {
                // A missing or malformed receipt still counts as delivered, with all receipt
                // fields null.
                val receipt = runCatching {
                    bugReportJson.decodeFromString(BugReportReceipt.serializer(), answer.body)
                }.getOrNull()
                return BugReportOutcome.Delivered(
                    ticketRef = receipt?.ticketRef?.trim()?.takeIf { it.isNotEmpty() }?.take(REF_MAX),
                    botLink = receipt?.botLink?.let { BugReportLinks.safeBotLink(it) },
                    threadId = ReplyKeys.safeThreadId(receipt?.threadId),
                )
            }

            when {
                // A rejected bearer: drop it and try once more anonymously.
                answer.code == 401 && usedToken != null -> usedToken = null
                // Too large: drop the screenshot first, then the log tail (keeping
                // only the last 20 diagnostics).
                answer.code == 413 && current.screenshotJpegB64 != null ->
                    current = current.copy(screenshotJpegB64 = null)
                // Reached only once the screenshot is already null, because the branches are tried
                // in order.
                answer.code == 413 && current.logTail != null ->
                    current = current.copy(
                        diagnostics = current.diagnostics?.takeLast(20),
                        logTail = null,
                    )
                // This must come before the below-500 branch, or a 429 would end as Rejected.
                // Retry-After is converted to milliseconds: 30 s becomes 30_000.
                answer.code == 429 ->
                    return BugReportOutcome.Retry(answer.retryAfterSeconds?.times(1000L), true)
                // Also reached by a 401 with no token and by a 413 with nothing left to drop, so
                // both end as Rejected.
                answer.code != 0 && answer.code != 408 && answer.code < 500 ->
                    return BugReportOutcome.Rejected(answer.code)
                // Network failure, timeout or 5xx: retry later.
                else -> return BugReportOutcome.Retry(answer.retryAfterSeconds?.times(1000L))
            }
        }
        // Reached only when every post was answered by a 401 or 413 that changed the request.
        return BugReportOutcome.Retry()
    }

    companion object {
        private const val MAX_STEPS = 4
        private const val REF_MAX = 32

        /** The per-app `support-report` route under the platform origin. */
        fun defaultEndpoint(): String {
            val origin = "https://app.vendor.example".trimEnd('/')
            // A null slug falls back to the fixed tenant segment.
            val tenant = AppBrand.current.appSlug ?: "vendor"
            return "$origin/api/v0/apps/$tenant/support-report"
        }

        /**
         * Shrinks [body] until its encoded JSON is at most 3 MiB: first the log tail
         * is cut to its last 16 KB, then the screenshot is dropped, and finally only
         * the last 20 diagnostics are kept and the log tail is dropped. Each step is
         * measured on the exact wire string.
         */
        internal fun fit(body: BugReportBody): BugReportBody {
            fun size(b: BugReportBody): Int =
                bugReportJson.encodeToString(BugReportBody.serializer(), b).toByteArray(Charsets.UTF_8).size

            var cur = body
            // 3_145_728 = 3 × 1024 × 1024. Size is counted in UTF-8 bytes, so non-ASCII text
            // weighs more than its character count.
            if (size(cur) <= BugReportLimits.BODY_MAX_BYTES) return cur
            cur = cur.copy(logTail = cur.logTail?.let { tailWithin(it, 16_384) })
            if (size(cur) <= BugReportLimits.BODY_MAX_BYTES) return cur
            cur = cur.copy(screenshotJpegB64 = null)
            if (size(cur) <= BugReportLimits.BODY_MAX_BYTES) return cur
            return cur.copy(
                diagnostics = cur.diagnostics?.takeLast(20),
                logTail = null,
            )
        }

        private suspend fun httpPost(endpoint: String, body: String, token: String?): HttpAnswer {
            val headers = if (token != null) mapOf("Authorization" to "Bearer $token") else emptyMap()
            return FrontFirst.postJson(endpoint, body, headers, 15_000, 30_000)
        }
    }
}
