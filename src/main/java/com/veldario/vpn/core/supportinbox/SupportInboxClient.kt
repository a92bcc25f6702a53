package com.veldario.vpn.core.supportinbox

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.HttpAnswer
import com.veldario.vpn.core.network.FrontFirst
import com.veldario.vpn.core.telemetry.TelemetryGate
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Client for the support inbox and reply endpoints. Requests are posted through [FrontFirst];
 * any transport failure is mapped to a RetryLater outcome.
 */
object SupportInboxClient {

    /**
     * Pluggable POST transport (endpoint, JSON body). A throw or a null answer is treated by
     * [inbox] and [reply] as a network failure (status 0).
     */
    @Volatile
    var transport: suspend (url: String, jsonBody: String) -> HttpAnswer? = { url, body ->
        // Network opt-in gate: when closed, no request is made and status 0 is reported,
        // which the outcome mapping turns into RetryLater("network").
        if (!TelemetryGate.allows(url)) {
            HttpAnswer(0)
        } else {
            // API-shaped 403/404 bodies are flagged by [platformError].
            FrontFirst.postJson(
                endpoint = url,
                body = body,
                connectTimeoutMs = 15_000,
                readTimeoutMs = 30_000,
                isFinal = SupportInboxClient::platformError,
            )
        }
    }

    /**
     * True only for 403/404 answers whose body is a JSON object carrying both `error` and `ok`
     * (the API's own error shape). Unparseable or non-object bodies give false.
     */
    fun platformError(answer: HttpAnswer): Boolean =
        (answer.code == 403 || answer.code == 404) && runCatching {
            json.parseToJsonElement(answer.body).jsonObject
        }.getOrNull()?.isPlatformError() == true

    private fun JsonObject.isPlatformError(): Boolean =
        containsKey("error") && containsKey("ok")

    /** Base URL + URL-encoded platform slug of the brand. */
    fun inboxEndpoint(brand: AppBrand = AppBrand.current): String =
        base(brand) + "/support/inbox"

    fun replyEndpoint(brand: AppBrand = AppBrand.current): String =
        base(brand) + "/support/reply"

    /**
     * The slug is URL-encoded so it stays one path segment. For example, "a/b" becomes "a%2Fb".
     */
    private fun base(brand: AppBrand): String =
        "https://app.service.example".trimEnd('/') + "/api/v0/apps/" +
            URLEncoder.encode(brand.platformSlug, Charsets.UTF_8.name())

    suspend fun inbox(
        installId: String,
        threads: List<Pair<String, String>>,
        brand: AppBrand = AppBrand.current,
    ): InboxResult = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            InboxRequest.serializer(),
            InboxRequest(installId, threads.map { (id, key) -> InboxRequestThread(id, key) }),
        )
        // A throw or a null answer both become status 0, which both outcome mappings report as
        // "network".
        val answer = try {
            transport(inboxEndpoint(brand), body)
        } catch (e: Throwable) {
            null
        } ?: HttpAnswer(0) // null/throw = network/transport failure (mapping below)
        inboxOutcome(answer)
    }

    suspend fun reply(
        installId: String,
        threadId: String,
        key: String,
        clientMsgId: String,
        text: String,
        brand: AppBrand = AppBrand.current,
    ): ReplyResult = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            ReplyRequest.serializer(),
            ReplyRequest(installId, threadId, key, clientMsgId, text),
        )
        val answer = try {
            transport(replyEndpoint(brand), body)
        } catch (e: Throwable) {
            null
        } ?: HttpAnswer(0)
        replyOutcome(answer)
    }

    /** Threads whose id is rejected by [ReplyKeys.safeThreadId] are dropped from an Ok result. */
    fun inboxOutcome(answer: HttpAnswer): InboxResult {
        val parsed = runCatching { json.decodeFromString(InboxResponse.serializer(), answer.body) }.getOrNull()
        return when {
            // 429 is checked before parsing matters. A `retryAfterS` in the body wins over the
            // answer's own retry-after seconds.
            answer.code == 429 ->
                InboxResult.RateLimited(retryAfter(parsed?.retryAfterS ?: answer.retryAfterSeconds))
            // A 2xx only counts as Ok when the body decodes. A missing `ok` is taken as success,
            // but `ok: false` falls through to RetryLater("http_200").
            answer.code in 200..299 && parsed?.ok != false && parsed != null ->
                InboxResult.Ok(
                    pollAfterS = parsed.pollAfterS,
                    threads = parsed.threads.filter { ReplyKeys.safeThreadId(it.id) != null },
                )
            answer.code == 0 -> InboxResult.RetryLater("network")
            else -> InboxResult.RetryLater("http_${answer.code}")
        }
    }

    fun replyOutcome(answer: HttpAnswer): ReplyResult {
        val parsed = runCatching { json.decodeFromString(ReplyResponse.serializer(), answer.body) }.getOrNull()
        // The error is trimmed and lowercased, so " Thread_Gone" still matches "thread_gone"
        // below.
        val error = parsed?.error?.trim()?.lowercase()
        return when {
            // A body error of "rate_limited" means rate limiting even on a 2xx, so this test must
            // stay ahead of the success branch.
            answer.code == 429 || error == "rate_limited" ->
                ReplyResult.RateLimited(retryAfter(parsed?.retryAfterS ?: answer.retryAfterSeconds))
            answer.code in 200..299 -> {
                val message = parsed?.message
                if (parsed?.ok != false && message != null && message.id.isNotBlank()) {
                    ReplyResult.Ok(message)
                } else {
                    // A 2xx without a message, or with a blank message id, is kept retryable
                    // rather than reported as sent.
                    ReplyResult.RetryLater("bad_body")
                }
            }
            // A 404 without "thread_gone" falls through to RetryLater("http_404"), not Gone.
            answer.code == 404 && error == "thread_gone" -> ReplyResult.Gone
            answer.code == 403 && error == "cannot_reply" -> ReplyResult.CannotReply
            answer.code == 400 && (error == "bad_text" || error == "bad_client_msg_id") ->
                ReplyResult.BadText
            // 422 and 413 mean BadText whatever the body says.
            answer.code == 422 || answer.code == 413 -> ReplyResult.BadText
            answer.code == 0 -> ReplyResult.RetryLater("network")
            else -> ReplyResult.RetryLater("http_${answer.code}")
        }
    }

    /** Default 900 s when absent; otherwise clamped to 60..86400 s. */
    private fun retryAfter(value: Long?): Long = value?.coerceIn(60, 86_400) ?: 900

    /**
     * ignoreUnknownKeys keeps new server fields from failing decoding. A failed decode would turn
     * a good 2xx into a retry.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }
}
