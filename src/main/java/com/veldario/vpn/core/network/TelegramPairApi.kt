package com.veldario.vpn.core.network

import com.veldario.vpn.core.security.MobileAuthTokenShape
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

fun telegramUsername(raw: String): String? {
    val value = raw.trim().removePrefix("@")
    // Only one leading @ is dropped; then 3 to 32 ASCII letters, digits or underscores, else null.
    return value.takeIf { it.matches(Regex("^[A-Za-z0-9_]{3,32}$")) }
}

/**
 * Trims again after take(32), since the cut can leave trailing space; blank gives null.
 */
fun telegramFirstName(raw: String): String? {
    val value = raw
        .filterNot { char -> char.isISOControl() || char.category == CharCategory.FORMAT }
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(32)
        .trim()
    return value.takeIf { it.isNotEmpty() }
}

/**
 * Ktor implementation of [TelegramPairGateway]. Each call ships a `User-Agent` and runs with
 * `followRedirects = false`. Transport failures are returned as a [TelegramPairFailure], not
 * thrown, except `CancellationException` so structured concurrency keeps working.
 *
 * The pairing code + secret ride in the JSON body and are never sent in a header or a URL.
 * Only [revokeSession] sends a bearer token.
 *
 * Nothing in this class is logged. A 404 is `NotFound` on the status/consume/cancel routes
 * and `Unavailable` on the request route.
 */
public class TelegramPairApi(
    private val baseUrl: String = "https://app.vpn-provider.example",
    private val userAgent: String = VeldarioUserAgent.current(),
    engine: HttpClientEngine? = null,
) : TelegramPairGateway {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * An injected engine keeps its own timeouts; the OkHttp timeouts apply only to the default
     * engine.
     */
    internal val httpClient: HttpClient =
        if (engine != null) HttpClient(engine) { configure() }
        else HttpClient(OkHttp) {
            engine {
                config {
                    connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                    readTimeout(SOCKET_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                }
            }
            configure()
        }

    private fun HttpClientConfig<*>.configure() {
        // The base URL is parsed once, when the client is built.
        val apiBaseUrl = VeldarioApiBaseUrl.parse(baseUrl)
        // Without this, non-2xx responses would throw and skip the status mapping below.
        expectSuccess = false
        // A 3xx is returned as-is and maps to BadResponse in failureFor.
        followRedirects = false
        defaultRequest {
            url { apiBaseUrl.applyTo(this) }
            header(HttpHeaders.UserAgent, userAgent)
        }
    }

    /**
     * A 2xx response without a `pair` object, or with a rejected ticket, becomes BadResponse.
     */
    override suspend fun request(): TelegramPairResult<TelegramPairTicket> =
        call("/api/v0/mobile/session/pair/request", "{}", TelegramPairRoute.Request) { body ->
            (body["pair"] as? JsonObject)?.ticketFrom()
        }

    override suspend fun status(code: String, secret: String): TelegramPairResult<TelegramPairStatus> {
        // Credentials failing the shape checks return NotFound without any network call.
        val body = credentials(code, secret) ?: return notFound()
        return call("/api/v0/mobile/session/pair/status", body, TelegramPairRoute.Status) { it.statusFrom() }
    }

    override suspend fun consume(code: String, secret: String): TelegramPairResult<TelegramPairSession> {
        val body = credentials(code, secret) ?: return notFound()
        return call("/api/v0/mobile/session/pair/consume", body, TelegramPairRoute.Consume) { it.sessionFrom() }
    }

    override suspend fun cancel(code: String, secret: String): TelegramPairResult<TelegramPairStatus> {
        // Same credentials as status/consume; the response parses with the ordinary status reader.
        val body = credentials(code, secret) ?: return notFound()
        return call("/api/v0/mobile/session/pair/cancel", body, TelegramPairRoute.Cancel) { it.statusFrom() }
    }

    override suspend fun revokeSession(token: String): TelegramPairResult<Unit> {
        // A malformed token fails locally as BadResponse and no request is made.
        val bearer = token.trim().takeIf(MobileAuthTokenShape::looksLikeMobileSessionToken)
            ?: return TelegramPairResult.Failed(TelegramPairFailure.BadResponse)
        return try {
            val response = httpClient.post("/api/v0/mobile/session/revoke") {
                bearerAuth(bearer)
                setBody(TextContent("{}", ContentType.Application.Json))
            }
            // 2xx revoked; 401 the token was already dead. Either way nothing more to do.
            when (response.status.value) {
                in 200..299, 401 -> TelegramPairResult.Ok(Unit)
                429 -> TelegramPairResult.Failed(
                    TelegramPairFailure.RateLimited(retryAfterSeconds(response.headers[HttpHeaders.RetryAfter])),
                )
                else -> TelegramPairResult.Failed(TelegramPairFailure.Transient)
            }
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a Transient failure.
            throw cause
        } catch (_: Exception) {
            TelegramPairResult.Failed(TelegramPairFailure.Transient)
        }
    }

    /**
     * Typed as Nothing so it fits any result type.
     */
    private fun notFound(): TelegramPairResult<Nothing> =
        TelegramPairResult.Failed(TelegramPairFailure.NotFound)

    private fun credentials(code: String, secret: String): String? {
        if (!TelegramPairContract.isCode(code) || !TelegramPairContract.isSecret(secret)) return null
        return buildJsonObject {
            put("code", code)
            put("pair_secret", secret)
        }.toString()
    }

    private suspend fun <T> call(
        path: String,
        body: String,
        route: TelegramPairRoute,
        parse: (JsonObject) -> T?,
    ): TelegramPairResult<T> {
        val response: HttpResponse = try {
            httpClient.post(path) { setBody(TextContent(body, ContentType.Application.Json)) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            return TelegramPairResult.Failed(TelegramPairFailure.Transient)
        }

        // A failed body read becomes an empty string rather than a failure, so the HTTP status
        // still decides the result. The empty text then fails to parse and leaves the envelope
        // null.
        val text = try {
            response.bodyAsText()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            ""
        }
        val status = response.status.value
        // The body is parsed before the status check so a failure response can still supply its
        // `detail`.
        val envelope = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()

        if (status !in 200..299) {
            val detail = (envelope?.get("detail") as? JsonPrimitive)?.contentOrNull
            return TelegramPairResult.Failed(
                failureFor(status, detail, text, response.headers[HttpHeaders.RetryAfter], route),
            )
        }

        // A parser that throws is treated like one that returns null: both become BadResponse, as
        // does a 2xx body that is not a JSON object.
        val value = envelope?.let { runCatching { parse(it) }.getOrNull() }
            ?: return TelegramPairResult.Failed(TelegramPairFailure.BadResponse)
        return TelegramPairResult.Ok(value)
    }

    /**
     * Validates the pair object. Both `code` and `pair_secret` are required, so a ticket
     * missing or failing either shape check is rejected whole. `start_payload` is re-derived
     * from `code` and only accepted when it agrees.
     */
    private fun JsonObject.ticketFrom(): TelegramPairTicket? {
        // The code is trimmed and uppercased before the shape check, and the payload is derived
        // from that form. A server code " ab12 " becomes "AB12", and the payload must then equal
        // "web_AB12".
        val code = string("code")?.trim()?.uppercase(Locale.ROOT) ?: return null
        val secret = string("pair_secret")?.trim() ?: return null
        if (!TelegramPairContract.isCode(code) || !TelegramPairContract.isSecret(secret)) return null

        val expectedPayload = "web_$code"
        val startPayload = string("start_payload")?.trim() ?: expectedPayload
        if (startPayload != expectedPayload || !TelegramPairContract.isStartPayload(startPayload)) return null

        // A server display code is kept only if removing its dashes gives back the normalized
        // code. Otherwise it is rebuilt from the code.
        val display = string("display_code")?.trim()?.uppercase(Locale.ROOT)
            ?.takeIf { TelegramPairContract.isDisplayCode(it) && it.replace("-", "") == code }
            ?: TelegramPairContract.groupedCode(code)
        // Missing or non-integer falls back to 600 seconds. 7200 clamps to 3600 and -5 clamps to
        // 0.
        val expiresIn = long("expires_in_seconds")?.coerceIn(0L, MAX_TTL_SECONDS) ?: DEFAULT_TTL_SECONDS
        return TelegramPairTicket(code, display, secret, startPayload, expiresIn)
    }

    private fun JsonObject.statusFrom(): TelegramPairStatus? {
        // An unrecognized status yields null, which `call` turns into BadResponse.
        val status = when (string("status")?.trim()?.lowercase(Locale.ROOT)) {
            "pending" -> TelegramPairServerStatus.Pending
            "approved" -> TelegramPairServerStatus.Approved
            "consumed" -> TelegramPairServerStatus.Consumed
            "expired" -> TelegramPairServerStatus.Expired
            "rejected" -> TelegramPairServerStatus.Rejected
            "cancelled", "canceled" -> TelegramPairServerStatus.Cancelled
            else -> return null
        }
        return TelegramPairStatus(status, long("expires_in_seconds")?.coerceIn(0L, MAX_TTL_SECONDS))
    }

    /**
     * Flat-or-nested: user fields are read from a nested `user` object first, then from the
     * root object. A missing user is not a failure.
     */
    private fun JsonObject.sessionFrom(): TelegramPairSession? {
        // `session_token` wins over `token` when both are present. A token failing the shape check
        // rejects the whole response.
        val token = (string("session_token") ?: string("token"))?.trim() ?: return null
        if (!MobileAuthTokenShape.looksLikeMobileSessionToken(token)) return null
        val user = this["user"] as? JsonObject
        return TelegramPairSession(
            token = token,
            username = (user?.string("username") ?: string("username"))?.let(::telegramUsername),
            firstName = (user?.string("first_name") ?: string("first_name"))?.let(::telegramFirstName),
        )
    }

    /**
     * Only JSON strings count, so a numeric `code` such as 1234 reads as missing.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    public companion object {
        public const val CONNECT_TIMEOUT_MS: Int = 10_000
        public const val SOCKET_TIMEOUT_MS: Int = 20_000

        // Bounds for the response-controlled TTL.
        public const val DEFAULT_TTL_SECONDS: Long = 600L
        /**
         * This is the upper bound for both the ticket TTL and the status `expires_in_seconds`.
         */
        public const val MAX_TTL_SECONDS: Long = 3_600L

        // Shared `Retry-After` handling: an absent or non-numeric value falls back to a
        // minute, and anything outside [1, 3600] is clamped.
        public const val DEFAULT_RETRY_AFTER_SECONDS: Long = 60L
        public const val MAX_RETRY_AFTER_SECONDS: Long = 3_600L

        /**
         * Maps an HTTP failure to a [TelegramPairFailure]. The status decides first; `detail`
         * only distinguishes a disabled-pairing 503 and a `not_approved` 409. The route decides
         * `NotFound` vs `Unavailable` on a 404 and the outcome of a 403.
         */
        internal fun failureFor(
            status: Int,
            detail: String?,
            rawBody: String,
            retryAfter: String?,
            route: TelegramPairRoute,
        ): TelegramPairFailure = when {
            // The 404 check comes first, so it never reaches the generic fallbacks.
            status == 404 ->
                if (route == TelegramPairRoute.Request) TelegramPairFailure.Unavailable else TelegramPairFailure.NotFound
            status == 405 || status == 501 -> TelegramPairFailure.Unavailable
            // The raw-body substring check still catches the disabled flag when the 503 body is
            // not JSON or carries no string `detail`. Any other 503 falls through to Transient.
            status == 503 && (detail == "mobile_pair_disabled" || "mobile_pair_disabled" in rawBody) ->
                TelegramPairFailure.Unavailable
            status == 429 -> TelegramPairFailure.RateLimited(retryAfterSeconds(retryAfter))
            status == 401 -> TelegramPairFailure.Unauthorized
            // A 403 means Blocked on consume and BadResponse on request. On status or cancel it is
            // treated as Transient.
            status == 403 ->
                when (route) {
                    TelegramPairRoute.Consume -> TelegramPairFailure.Blocked
                    TelegramPairRoute.Request -> TelegramPairFailure.BadResponse
                    else -> TelegramPairFailure.Transient
                }
            status == 410 -> TelegramPairFailure.Expired
            // Only a `not_approved` detail maps to NotApproved; any other 409, including one
            // whose body is not valid JSON (so `detail` is null), lands on `Closed`.
            status == 409 ->
                if (detail == "not_approved") TelegramPairFailure.NotApproved else TelegramPairFailure.Closed
            // This is placed after the 503 disabled check so that only other 5xx codes land here.
            status == 408 || status >= 500 -> TelegramPairFailure.Transient
            else -> TelegramPairFailure.BadResponse
        }

        /**
         * Clamps a `Retry-After` header to `[1, 3600]` seconds, falling back to 60 when it
         * is absent or not a base-10 integer. HTTP-date values are not supported and fall
         * back to the default.
         */
        internal fun retryAfterSeconds(header: String?): Long =
            header?.trim()?.toLongOrNull()?.coerceIn(1L, MAX_RETRY_AFTER_SECONDS)
                ?: DEFAULT_RETRY_AFTER_SECONDS
    }
}
