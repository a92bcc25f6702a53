package com.veldario.vpn.core.store

import com.veldario.vpn.brand.AppBrand
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * HTTP client for the `/api/v0/apps/{slug}/…` Store API.
 *
 * **Trust boundary:** every endpoint this client talks to lives under
 * [base] (`{apiBase}/api/v0/apps/{slug}`). [exchange] re-checks [isScoped] at
 * the moment of sending, so a Bearer token is never sent to a URL outside that
 * base. Pairing, gift and every account operation live under the same base URL.
 *
 * The wire transport is injectable ([transport]); by default it reads
 * [Companion.transport], a small `HttpURLConnection` implementation. Every call
 * runs on [io] and maps the status codes into a [StoreResult] through the pure
 * [resultOf].
 */
class AppStoreClient(
    private val apiBase: String = "https://app.veldario.com",
    private val slug: String = AppBrand.current.platformSlug,
    private val transport: () -> Transport = { Companion.transport },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {

    /** A prepared HTTP exchange. */
    class HttpRequest(
        val method: String,
        val url: String,
        val bearer: String?,
        val contentType: String? = null,
        val body: ByteArray? = null,
        val readTimeoutMs: Int = READ_MS,
    ) {
        val bodyText: String get() = body?.toString(Charsets.UTF_8) ?: ""

        // Not a data class: toString never exposes the token or the body.
        override fun toString(): String = "HttpRequest($method $url, bearer=${bearer != null})"
    }

    /** Raw transport answer; the client — not the transport — maps status codes. */
    data class HttpReply(val status: Int, val body: String)

    /** Sends one prepared exchange. Throws on transport failure (caller maps it to [StoreResult.Offline]). */
    fun interface Transport {
        fun exchange(request: HttpRequest): HttpReply
    }

    /** `…/api/v0/apps/{slug}` without a trailing slash. */
    val base: String get() = baseFor(apiBase, slug)

    // --- Pairing (no Bearer) -----------------------------------------------

    val pairRequestUrl: String get() = base + "/session/pair/request"

    /** GET URL, used as a fallback by [pairStatus]. */
    fun pairStatusUrl(pairId: String): String = base + "/session/pair/status?pair_id=" + enc(pairId)

    /** POST endpoint for the pairing status. */
    val pairStatusPostUrl: String get() = base + "/session/pair/status"
    val pairConsumeUrl: String get() = base + "/session/pair/consume"

    // --- Gift --------------------------------------------------------------

    val giftClaimUrl: String get() = base + "/gift/claim"

    // A null device hash leaves the parameter out of the URL.
    fun giftUrl(installId: String, deviceHash: String?): String =
        base + "/gift?install_id=" + enc(installId) +
            (deviceHash?.let { "&device_hash=" + enc(it) } ?: "")

    // --- Store -------------------------------------------------------------

    val catalogUrl: String get() = base + "/store/catalog"

    fun catalogUrl(renewRef: String?): String =
        if (renewRef.isNullOrBlank()) catalogUrl
        else catalogUrl + "?renew_subscription_ref=" + enc(renewRef)
    val ordersUrl: String get() = base + "/store/orders"
    // Out-of-range limits are clamped, so 0 asks for 1 order and 200 asks for 50.
    fun ordersListUrl(limit: Int): String = base + "/store/orders?limit=" + limit.coerceIn(1, 50)
    fun orderUrl(orderId: String): String = base + "/store/orders/" + encPath(orderId)
    fun receiptUrl(orderId: String): String = orderUrl(orderId) + "/receipt"
    fun cancelUrl(orderId: String): String = orderUrl(orderId) + "/cancel"

    /** True only inside the configured Gateway. Bearer is never sent elsewhere. */
    fun isScoped(url: String): Boolean = url.startsWith("$base/")

    // --- Calls -------------------------------------------------------------

    suspend fun requestPair(
        body: PairRequestBody,
    ): StoreResult<PairTicket> = post(
        pairRequestUrl,
        null,
        json.encodeToString(PairRequestBody.serializer(), body),
        PairTicket.serializer(),
    )

    suspend fun pairStatus(pairId: String): StoreResult<PairStatusAnswer> {
        val posted = post(
            pairStatusPostUrl,
            null,
            json.encodeToString(PairStatusBody.serializer(), PairStatusBody(pairId)),
            PairStatusAnswer.serializer(),
        )
        // If the server does not implement the POST shape (404/405 without an error
        // code), fall back to the GET endpoint. Failures with an error code are returned.
        return if (
            posted is StoreResult.Failed &&
            (posted.status == 404 || posted.status == 405) &&
            posted.code == null
        ) {
            get(pairStatusUrl(pairId), null, PairStatusAnswer.serializer())
        } else {
            posted
        }
    }
    suspend fun consumePair(
        pairId: String,
        installId: String,
    ): StoreResult<PairSession> = post(
        pairConsumeUrl,
        null,
        json.encodeToString(PairConsumeBody.serializer(), PairConsumeBody(pairId, installId)),
        PairSession.serializer(),
    )
    suspend fun gift(
        installId: String,
        deviceHash: String?,
        bearer: String?,
    ): StoreResult<GiftInfo> = get(giftUrl(installId, deviceHash), bearer, GiftInfo.serializer())
    suspend fun claimGift(
        body: GiftClaimBody,
        bearer: String,
    ): StoreResult<GiftClaimAnswer> = post(
        giftClaimUrl,
        bearer,
        json.encodeToString(GiftClaimBody.serializer(), body),
        GiftClaimAnswer.serializer(),
        readTimeoutMs = LONG_READ_MS,
    )
    // The renewal reference is only sent with a Bearer; anonymous catalog calls always use the
    // plain URL.
    suspend fun catalog(
        bearer: String?,
        renewRef: String? = null,
    ): StoreResult<StoreCatalog> =
        get(catalogUrl(if (bearer != null) renewRef else null), bearer, StoreCatalog.serializer())

    suspend fun createOrder(
        planId: String,
        method: String,
        renewRef: String?,
        bearer: String,
        clientOrderKey: String? = null,
    ): StoreResult<StoreOrder> = post(
        ordersUrl,
        bearer,
        orderBody(planId, method, renewRef, clientOrderKey),
        StoreOrder.serializer(),
        readTimeoutMs = LONG_READ_MS,
    )
    suspend fun order(orderId: String, bearer: String): StoreResult<StoreOrder> =
        get(orderUrl(orderId), bearer, StoreOrder.serializer())

    /** Recent orders for the authenticated Gateway account. */
    suspend fun orders(bearer: String, limit: Int = 10): StoreResult<StoreOrderList> =
        get(ordersListUrl(limit), bearer, StoreOrderList.serializer())

    /** User cancellation of an order. */
    suspend fun cancelOrder(orderId: String, bearer: String): StoreResult<StatusOnly> =
        post(cancelUrl(orderId), bearer, body = "{}", serializer = StatusOnly.serializer())

    suspend fun uploadReceipt(
        orderId: String,
        receipt: ReceiptFile,
        note: String?,
        bearer: String,
    ): StoreResult<StatusOnly> {
        val boundary = newBoundary()
        val body = multipartBody(boundary, receipt, note)
        // Built directly rather than through post, which only sends JSON text; exchange still
        // applies the same scope check.
        val request = HttpRequest(
            method = "POST",
            url = receiptUrl(orderId),
            bearer = bearer,
            contentType = "multipart/form-data; boundary=$boundary",
            body = body,
            readTimeoutMs = LONG_READ_MS,
        )
        return exchange(request, StatusOnly.serializer())
    }

    // --- Transport ---------------------------------------------------------

    private suspend fun <T> get(
        url: String,
        bearer: String?,
        serializer: KSerializer<T>,
    ): StoreResult<T> = exchange(HttpRequest("GET", url, bearer), serializer)

    private suspend fun <T> post(
        url: String,
        bearer: String?,
        body: String,
        serializer: KSerializer<T>,
        readTimeoutMs: Int = READ_MS,
    ): StoreResult<T> = exchange(
        HttpRequest(
            "POST",
            url,
            bearer,
            contentType = "application/json; charset=utf-8",
            body = body.toByteArray(Charsets.UTF_8),
            readTimeoutMs = readTimeoutMs,
        ),
        serializer,
    )

    private suspend fun <T> exchange(
        request: HttpRequest,
        serializer: KSerializer<T>,
    ): StoreResult<T> = withContext(io) {
        // Defence in depth: send the Bearer only inside the configured Gateway.
        if (request.bearer != null && !isScoped(request.url)) {
            // Status 0 marks that no request was sent; the transport is never reached for an
            // unscoped Bearer call.
            return@withContext StoreResult.Failed(
                status = 0,
                code = "unscoped",
                messageFa = null,
                messageEn = null,
            )
        }
        // Anything thrown by the transport, not only IOException, becomes Offline. transport() is
        // read on every call, so replacing Companion.transport applies to later calls.
        val reply = runCatching { transport().exchange(request) }.getOrNull()
            ?: return@withContext StoreResult.Offline
        resultOf(reply, serializer)
    }

    companion object {
        private const val AUTH_SCHEME = "Bearer"

        /** Read timeout for ordinary calls. */
        const val READ_MS = 30_000

        /**
         * Read timeout for the long synchronous calls (order creation, gift
         * claim and receipt upload).
         */
        const val LONG_READ_MS = 110_000

        /** Client-side multipart receipt budget. */
        const val RECEIPT_MAX_BYTES = 1_500_000

        val json = Json {
            // Encode default values but omit nulls.
            encodeDefaults = true
            // With explicitNulls off, null properties are left out when encoding, and absent
            // nullable properties decode as null.
            explicitNulls = false
            // Extra fields from the server are skipped instead of failing the decode and turning a
            // 2xx into "bad_body".
            ignoreUnknownKeys = true
            // Unknown future enum values decode to the data class's safe default.
            coerceInputValues = true
        }

        /** Default transport, backed by [httpExchange]. */
        @Volatile
        var transport: Transport = Transport(::httpExchange)

        /** `…/api/v0/apps/{slug}` for a given API origin. */
        fun baseFor(apiBase: String, slug: String): String =
            apiBase.trimEnd('/') + "/api/v0/apps/" + enc(slug)

        fun orderBody(
            planId: String,
            method: String,
            renewRef: String?,
            clientOrderKey: String? = null,
        ): String {
            val numericPlan = planId.toLongOrNull()
            // A purely numeric plan id is sent as a JSON number, anything else as a string: "42"
            // gives "plan_id":42, "pro-1" gives "plan_id":"pro-1". Leading zeros are lost, so
            // "007" becomes 7.
            return buildJsonObject {
                if (numericPlan != null) put("plan_id", numericPlan)
                else put("plan_id", JsonPrimitive(planId))
                put("method", method)
                // Blank or null renewal refs and order keys are left out of the body entirely.
                if (!renewRef.isNullOrBlank()) put("renew_subscription_ref", renewRef)
                if (!clientOrderKey.isNullOrBlank()) put("client_order_key", clientOrderKey)
            }.toString()
        }

        /** Pure status-code mapping, testable without a transport. */
        fun <T> resultOf(
            reply: HttpReply,
            serializer: KSerializer<T>,
        ): StoreResult<T> {
            if (reply.status in 200..299) {
                // A 2xx whose body fails to decode, or decodes to null, becomes Failed with
                // "bad_body" rather than Ok.
                val value = runCatching { json.decodeFromString(serializer, reply.body) }.getOrNull()
                return if (value != null) StoreResult.Ok(value)
                else StoreResult.Failed(status = reply.status, code = "bad_body", messageFa = null, messageEn = null)
            }
            // An error body that fails to parse leaves code null; pairStatus relies on that null
            // to tell an unimplemented endpoint from a real error. Both messages are capped at 300
            // characters.
            val error = runCatching { json.decodeFromString(StoreApiError.serializer(), reply.body) }.getOrNull()
            return StoreResult.Failed(
                status = reply.status,
                code = error?.error,
                messageFa = error?.messageFa?.take(300),
                messageEn = error?.messageEn?.take(300),
            )
        }

        /**
         * 32 random hex digits after the prefix, fresh per upload, so the boundary is very
         * unlikely to occur inside the receipt bytes.
         */
        fun newBoundary(): String =
            "veldario-${UUID.randomUUID().toString().replace("-", "")}"

        /** Builds the `multipart/form-data` receipt upload; metadata never appears in the URL. */
        fun multipartBody(boundary: String, receipt: ReceiptFile, note: String?): ByteArray {
            val output = ByteArrayOutputStream()
            fun line(value: String) = output.write((value + "\r\n").toByteArray(Charsets.UTF_8))
            // The note part is only written when not blank and is cut to 500 characters.
            if (!note.isNullOrBlank()) {
                line("--$boundary")
                line("Content-Disposition: form-data; name=\"note\"")
                line("Content-Type: text/plain; charset=utf-8")
                line("")
                line(note.take(500))
            }
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"receipt\"; filename=\"${safeFileName(receipt.fileName)}\"")
            line("Content-Type: ${receipt.mimeType}")
            line("")
            // Raw file bytes follow the blank header line; the CRLF after them is required before
            // the closing delimiter.
            output.write(receipt.bytes)
            line("")
            line("--$boundary--")
            return output.toByteArray()
        }

        /**
         * Only the last path segment is kept, then only ASCII letters, digits, '.', '-' and '_',
         * up to 64 characters. "C:\\scans\\My Receipt (1).png" becomes "MyReceipt1.png"; an empty
         * result falls back to "receipt.jpg".
         */
        fun safeFileName(name: String): String =
            name.substringAfterLast('/').substringAfterLast('\\')
                .filter { it.isLetterOrDigit() && it.code < 128 || it == '.' || it == '-' || it == '_' }
                .take(64)
                .ifBlank { "receipt.jpg" }

        /** Small `HttpURLConnection` exchange without redirects; the reply body is capped at 64 KiB. */
        internal fun httpExchange(request: HttpRequest): HttpReply {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            // Redirects stay off so the Authorization header is never carried to a Location the
            // scope check in exchange never saw.
            connection.instanceFollowRedirects = false
            connection.requestMethod = request.method
            // The connect timeout is fixed; only the read timeout varies per request.
            connection.connectTimeout = 15_000
            connection.readTimeout = request.readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            request.bearer?.let { connection.setRequestProperty("Authorization", "$AUTH_SCHEME $it") }
            if (request.body != null) {
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    request.contentType ?: "application/json; charset=utf-8",
                )
            }
            try {
                if (request.body != null) {
                    connection.outputStream.use { it.write(request.body) }
                }
                val status = connection.responseCode
                // Non-2xx replies are read from errorStream, which can be null; that gives an
                // empty body.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                // The body is cut at 65,536 bytes; a longer JSON reply is truncated and will
                // usually map to "bad_body".
                val body = stream?.use { input ->
                    input.readNBytes(65_536).toString(Charsets.UTF_8)
                }.orEmpty()
                return HttpReply(status, body)
            } catch (error: IOException) {
                throw error
            } finally {
                // The connection is released on every path, including after a thrown exception.
                connection.disconnect()
            }
        }

        private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
        /**
         * URLEncoder produces form encoding, so a space becomes '+', which a path reads literally;
         * this swaps in %20. A slash is encoded too, so "A B/1" becomes "A%20B%2F1" and an order
         * id can never add path segments.
         */
        private fun encPath(value: String): String = enc(value).replace("+", "%20")
    }
}
