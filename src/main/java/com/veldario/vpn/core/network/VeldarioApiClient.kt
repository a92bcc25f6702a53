/*
 * Implements ApiV0Gateway on a Ktor HttpClient. Each gateway method maps to one GET or POST
 * against a versioned JSON API and decodes the body into a typed response. Caller-supplied
 * identifiers, text and file names first pass through the top-level normalizers below, which trim
 * them and throw IllegalArgumentException for blank values or values flagged by
 * MobileAuthTokenShape. That happens before any network I/O. When the client is built here, its
 * default request applies the parsed base URL and a bearer token read from tokenProvider at
 * request time, and non-2xx statuses throw instead of being decoded.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.ReceiptAttachment
import com.veldario.vpn.core.model.SupportAttachment
import com.veldario.vpn.core.security.MobileAuthInputShape
import com.veldario.vpn.core.security.MobileAuthTokenShape
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

/**
 * tokenProvider is called while each request is built, and a null or blank result sends no
 * Authorization header. When injectedHttpClient is given, it is used exactly as supplied, so
 * baseUrl, tokenProvider, httpClientEngine, the timeouts and the logging configured below play no
 * part.
 */
class VeldarioApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = "https://app.vpn-service.example",
    private val injectedHttpClient: HttpClient? = null,
    private val httpClientEngine: HttpClientEngine? = null,
) : ApiV0Gateway {

    /**
     * Resolved once at construction, and every gateway call below goes through this single
     * instance.
     */
    val httpClient: HttpClient =
        injectedHttpClient ?: createHttpClient()

    /**
     * A supplied engine replaces OkHttp, and both branches apply the same configuration, so a test
     * engine sees the same base URL, auth, JSON and error handling as production.
     */
    private fun createHttpClient(): HttpClient =
        if (httpClientEngine == null) {
            HttpClient(OkHttp) {
                configureVeldarioClient()
            }
        } else {
            HttpClient(httpClientEngine) {
                configureVeldarioClient()
            }
        }

    // Sets up base URL, bearer auth, timeouts, JSON and logging for the API client.
    private fun HttpClientConfig<*>.configureVeldarioClient() {
        // Parsed once per client build; the parsed form then fills each request's URL builder, so
        // relative paths such as /api/v0/me resolve against it.
        val apiBaseUrl = VeldarioApiBaseUrl.parse(baseUrl)

        // Non-2xx statuses raise a Ktor response exception instead of reaching body(), so callers
        // of every method here must handle those exceptions rather than inspect an error payload.
        expectSuccess = true
        defaultRequest {
            url { apiBaseUrl.applyTo(this) }
            // The token is validated on each request. A token that fails mobileSessionBearerToken
            // throws while the request is being built, so that request is never sent.
            mobileSessionBearerToken(
                tokenProvider.invoke(),
            )?.let { bearerAuth(it) }
        }
        // 15 s to connect and 30 s of inactivity between socket packets; no overall request
        // timeout is set, so a slow but steady transfer is not cut off by this plugin.
        install(HttpTimeout) {
            connectTimeoutMillis = API_CONNECT_TIMEOUT_MS
            socketTimeoutMillis = API_SOCKET_TIMEOUT_MS
        }
        install(ContentNegotiation) {
            // VeldarioJson both encodes request bodies set with setBody and decodes every body()
            // result.
            json(VeldarioJson)
        }
        install(Logging) {
            // At INFO level only request lines and response status are logged, never headers or
            // bodies, and each line is redacted first.
            level = LogLevel.INFO
            logger = VeldarioApiLogger()
        }
    }

    override suspend fun me(): ApiV0MeResponse =
        httpClient.get("/api/v0/me").body()

    override suspend fun subscriptions(): ApiV0SubscriptionsResponse =
        httpClient.get("/api/v0/subscriptions").body()

    /**
     * The id is normalized before ApiContract builds the path, so a blank or flagged id throws
     * before anything is sent.
     */
    override suspend fun subscription(id: String): ApiV0SubscriptionResponse =
        httpClient.get {
            url(ApiContract.subscription(normalizeApiRequestIdentifier(id, "subscription id")))
        }.body()

    /**
     * Uses the same validation as subscription(), and its error messages label the value as a
     * subscription id.
     */
    override suspend fun vpnProfile(id: String): ApiV0VpnProfileResponse =
        httpClient.get {
            url(ApiContract.vpnProfile(normalizeApiRequestIdentifier(id, "subscription id")))
        }.body()

    override suspend fun invoice(id: String): ApiV0InvoiceResponse =
        httpClient.get {
            url(ApiContract.invoice(normalizeApiRequestIdentifier(id, "invoice id")))
        }.body()

    override suspend fun payment(id: String): ApiV0PaymentResponse {
        val normalizedId = normalizeApiRequestIdentifier(id, "payment id")
        return httpClient.get(ApiContract.payment(normalizedId)).body()
    }

    override suspend fun paymentInstructions(paymentId: String): ApiV0PaymentInstructionsResponse {
        val normalizedPaymentId = normalizeApiRequestIdentifier(paymentId, "payment id")
        return httpClient.get(ApiContract.paymentInstructions(normalizedPaymentId)).body()
    }

    /**
     * Delegates to getWalletLedger with the fixed ledger path.
     */
    override suspend fun walletLedger(
        limit: Int,
        beforeId: String?,
    ): ApiV0WalletLedgerResponse =
        getWalletLedger("/api/v0/wallet/ledger", limit, beforeId)

    /**
     * The scope gets identifier rules. The limit is clamped rather than rejected: 0 is sent as 1
     * and 250 as 100.
     */
    override suspend fun notifications(
        scope: String,
        limit: Int,
    ): ApiV0NotificationsResponse =
        httpClient.get("/api/v0/notifications") {
            parameter("scope", normalizeNotificationScope(scope))
            // The server accepts between 1 and 100 notifications per page.
            parameter("limit", limit.coerceIn(1, 100))
        }.body()

    override suspend fun notificationReadState(scope: String, limit: Int): ApiV0NotificationReadStateResponse =
        httpClient.get("/api/v0/notifications/read-state") {
            parameter("scope", normalizeNotificationScope(scope))
            // Read-state pages allow a larger ceiling, so a limit of 1000 is sent as 500 and a
            // negative limit as 1.
            parameter("limit", limit.coerceIn(1, 500))
        }.body()

    /**
     * The failed check throws IllegalStateException before any request is built. The limit is
     * clamped to 1..50, and the platform is always sent as android.
     */
    override suspend fun appBroadcastNotifications(limit: Int): ApiV0NotificationsResponse {
        // Only brands with main-app feeds may call the app feed endpoints.
        check(AppBrand.current.mainAppFeeds) { "main-app feed" }
        return httpClient.get("/api/v0/app/notifications") {
            parameter("platform", "android")
            parameter("limit", limit.coerceIn(1, 50))
        }.body()
    }

    /**
     * The placement is sent exactly as given, with no trimming or validation, after the same brand
     * check as the feed call.
     */
    override suspend fun appAds(placement: String): ApiV0AppAdsResponse {
        check(AppBrand.current.mainAppFeeds) { "main-app feed" }
        return httpClient.get("/api/v0/app/ads") {
            parameter("platform", "android")
            parameter("placement", placement)
        }.body()
    }

    /**
     * Unlike the feed reads, a brand without main-app feeds returns quietly here instead of
     * throwing. execute() sends the request and the response body is never read, but with
     * expectSuccess a failing status still throws.
     */
    override suspend fun recordAppEvent(
        kind: String,
        dedupKey: String,
        event: String,
    ) {
        if (!AppBrand.current.mainAppFeeds) return
        httpClient.preparePost("/api/v0/app/events") {
            contentType(ContentType.Application.Json)
            setBody(
                AppEventRequest(
                    kind = kind,
                    dedupKey = dedupKey,
                    event = event,
                ),
            )
        }.execute()
    }

    /**
     * The scope and ids are normalized before serialization, and the same JSON body shape carries
     * both marking read and marking unread.
     */
    override suspend fun updateNotificationReadState(
        scope: String,
        notificationIds: List<String>,
        read: Boolean,
    ): ApiV0NotificationReadStateResponse =
        httpClient.preparePost("/api/v0/notifications/read-state") {
            contentType(ContentType.Application.Json)
            setBody(
                NotificationReadStateRequest(
                    scope = normalizeNotificationScope(scope),
                    notificationIds = normalizeNotificationReadStateIds(notificationIds),
                    read = read,
                ),
            )
        }.execute().body()

    /**
     * A null or blank cursor leaves out before_id and requests the first page. The cursor " abc "
     * is sent as before_id=abc, and the limit is clamped to 1..100.
     */
    private suspend fun getWalletLedger(
        path: String,
        limit: Int,
        beforeId: String?,
    ): ApiV0WalletLedgerResponse {
        val normalizedBeforeId =
            normalizeOptionalApiRequestIdentifier(
                beforeId,
                label = "wallet ledger cursor",
            )
        return httpClient.prepareGet(path) {
            parameter("limit", limit.coerceIn(1, 100))
            normalizedBeforeId?.let { parameter("before_id", it) }
        }.execute().body()
    }

    override suspend fun supportTickets(): ApiV0SupportTicketsResponse =
        httpClient.get("/api/v0/support/tickets").body()

    override suspend fun resellerSummary(): ApiV0ResellerSummaryResponse =
        httpClient.get("/api/v0/reseller/summary").body()

    /**
     * The request body is a ServiceRefreshRequest built with its defaults, sent as JSON.
     */
    override suspend fun refreshSubscription(subscriptionId: String): ApiV0ServiceActionResponse {
        val normalizedSubscriptionId = normalizeApiRequestIdentifier(
            subscriptionId,
            "subscription id",
        )
        return httpClient.post(ApiContract.refreshSubscription(normalizedSubscriptionId)) {
            contentType(ContentType.Application.Json)
            setBody(ServiceRefreshRequest())
        }.body()
    }

    override suspend fun stopSubscription(subscriptionId: String): ApiV0ServiceActionResponse {
        val normalizedSubscriptionId = normalizeApiRequestIdentifier(subscriptionId, "subscription id")
        val response = httpClient.post {
            url(ApiContract.stopSubscription(normalizedSubscriptionId))
            contentType(ContentType.Application.Json)
            setBody(ServiceStopRequest())
        }
        return response.body()
    }

    /**
     * The URL goes through normalizeServiceImportReference before sending. For the nickname, "  "
     * becomes null and " Home " becomes "Home".
     */
    override suspend fun importSubscription(
        subscriptionUrl: String,
        nickname: String?,
        transferConsent: Boolean
    ): ApiV0ServiceActionResponse {
        val normalizedUrl = normalizeServiceImportReference(subscriptionUrl)
        // A blank nickname is sent as absent.
        val normalizedNickname = nickname?.trim()?.takeIf { it.isNotBlank() }
        val response = httpClient.post {
            url("/api/v0/subscriptions/import")
            contentType(ContentType.Application.Json)
            setBody(ServiceImportRequest(normalizedUrl, normalizedNickname, transferConsent))
        }
        return response.body()
    }

    /**
     * The init data is normalized by MobileAuthInputShape before sending, and the default request
     * still attaches a bearer token if tokenProvider returns one.
     */
    override suspend fun requestTelegramSession(initData: String): MobileSessionResponse {
        val normalizedInitData = MobileAuthInputShape.normalizeTelegramInitData(initData)
        val response = httpClient.post("/api/v0/mobile/session/telegram") {
            contentType(ContentType.Application.Json)
            setBody(TelegramSessionRequest(initData = normalizedInitData))
        }

        return response.body()
    }

    override suspend fun requestEmailMagicLink(email: String): ApiV0MobileSessionEmailLinkResponse {
        val normalizedEmail = MobileAuthInputShape.normalizeLinkedEmail(email)
        val response = httpClient.post("/api/v0/mobile/session/email-link") {
            contentType(ContentType.Application.Json)
            setBody(EmailMagicLinkRequest(email = normalizedEmail))
        }

        return response.body()
    }

    /**
     * The normalized verification token travels as a query parameter, not in a JSON body.
     */
    override suspend fun verifyEmailSession(token: String): MobileSessionResponse {
        val normalizedToken = MobileAuthInputShape.normalizeEmailVerificationToken(token)
        val response = httpClient.get("/api/v0/mobile/session/email/verify") {
            parameter("token", normalizedToken)
        }

        return response.body()
    }

    /**
     * Sends no body, and the session to revoke is identified only through the bearer header added
     * by the default request.
     */
    override suspend fun revokeMobileSession(): ApiV0MobileSessionRevokeResponse =
        httpClient.post("/api/v0/mobile/session/revoke").body()

    override suspend fun createInvoice(subscriptionId: String): ApiV0InvoiceResponse =
        httpClient.post("/api/v0/invoices") {
            contentType(ContentType.Application.Json)
            setBody(CreateInvoiceRequest(normalizeApiRequestIdentifier(subscriptionId, "subscription id")))
        }.body()

    /**
     * Sends a receipt_label text part and a receipt file part. No content type is set here, so
     * MultiPartFormDataContent supplies multipart/form-data with its boundary.
     */
    override suspend fun uploadReceipt(paymentId: String, receipt: ReceiptAttachment): ApiV0PaymentResponse =
        httpClient.post(ApiContract.uploadReceipt(normalizeApiRequestIdentifier(paymentId, "payment id"))) {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("receipt_label", receipt.label)
                        append(
                            key = "receipt",
                            value = receipt.bytes,
                            headers = Headers.build {
                                append(HttpHeaders.ContentType, receipt.mimeType)
                                append(
                                    HttpHeaders.ContentDisposition,
                                    multipartFileContentDisposition("receipt", receipt.fileName),
                                )
                            },
                        )
                    }
                )
            )
        }.body()

    /**
     * Normalization runs first, so the JSON path and the multipart path send the same trimmed
     * values, and attaching a screenshot is what switches to multipart.
     */
    override suspend fun createSupportTicket(
        request: SupportTicketCreateRequest,
        screenshot: SupportAttachment?
    ): ApiV0SupportTicketResponse {
        val normalizedRequest = normalizeSupportTicketCreateRequest(request)
        if (screenshot != null) {
            return createSupportTicketWithScreenshot(normalizedRequest, screenshot)
        }
        return httpClient
            .post("/api/v0/support/tickets") {
                contentType(ContentType.Application.Json)
                setBody(normalizedRequest)
            }
            .body()
    }

    /**
     * Expects an already normalized request. The text parts use snake_case names matching the JSON
     * form, and note may be an empty string because optional text is not blank-checked.
     */
    private suspend fun createSupportTicketWithScreenshot(
        request: SupportTicketCreateRequest,
        screenshot: SupportAttachment
    ): ApiV0SupportTicketResponse {
        val multipart = MultiPartFormDataContent(
            formData {
                append("subscription_id", request.subscriptionId)
                append("city_or_operator", request.cityOrOperator)
                append("client_app", request.clientApp)
                append("error_type", request.errorType)
                append("note", request.note)
                append("screenshot_label", screenshot.label)
                append(
                    key = "screenshot",
                    value = screenshot.bytes,
                    headers = Headers.build {
                        append(HttpHeaders.ContentType, screenshot.mimeType)
                        append(
                            HttpHeaders.ContentDisposition,
                            multipartFileContentDisposition("screenshot", screenshot.fileName)
                        )
                    }
                )
            }
        )
        return httpClient.post("/api/v0/support/tickets") {
            setBody(multipart)
        }.body()
    }

    override suspend fun replySupportTicket(
        ticketId: String,
        message: String
    ): ApiV0SupportTicketThreadResponse {
        val normalizedTicketId = normalizeApiRequestIdentifier(ticketId, "ticket id")
        val normalizedMessage = normalizeRequiredApiText(message, "reply message")
        // Both inputs are validated before the path is built, so a blank message fails without a
        // request.
        return postSupportReply(ApiContract.supportTicketMessages(normalizedTicketId), normalizedMessage)
    }

    override suspend fun supportTicketThread(ticketId: String): ApiV0SupportTicketThreadResponse {
        val normalizedTicketId = normalizeApiRequestIdentifier(ticketId, "ticket id")
        return httpClient.get(ApiContract.supportTicketMessages(normalizedTicketId)).body()
    }

    /**
     * The second request field is the fixed value "connection" for every reply sent through here.
     */
    private suspend fun postSupportReply(
        path: String,
        message: String,
    ): ApiV0SupportTicketThreadResponse =
        httpClient.post(path) {
            contentType(ContentType.Application.Json)
            setBody(SupportTicketReplyRequest(message, "connection"))
        }.body()
}

/**
 * Anything outside letters, digits, underscore and hyphen in a field name becomes an underscore.
 */
private val UNSAFE_MULTIPART_FIELD_CHAR = Regex("[^A-Za-z0-9_-]")

/**
 * File names also keep dots, so extensions survive sanitizing.
 */
private val UNSAFE_MULTIPART_FILE_NAME_CHAR = Regex("[^A-Za-z0-9._-]")

/**
 * Applied after sanitizing, so a truncated name contains only allowed characters.
 */
private const val MAX_MULTIPART_FIELD_NAME_LENGTH = 64

private const val MAX_MULTIPART_FILE_NAME_LENGTH = 96

private const val API_CONNECT_TIMEOUT_MS = 15_000L

private const val API_SOCKET_TIMEOUT_MS = 30_000L

/**
 * Scopes follow the same rules as identifiers, with "notification scope" in the error messages.
 */
internal fun normalizeNotificationScope(scope: String): String {
    return normalizeApiRequestIdentifier(scope, "notification scope")
}

/**
 * For example, " 42 " returns "42", while "   " throws with the message "subscription id is
 * required". Values flagged by containsConfigMaterial throw "<label> is invalid".
 */
internal fun normalizeApiRequestIdentifier(value: String, label: String): String {
    val normalized = value.trim()
    require(normalized.isNotBlank()) { "$label is required" }
    require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
    return normalized
}

/**
 * Null or blank input returns null without error; only a non-blank value is checked against
 * containsConfigMaterial.
 */
internal fun normalizeOptionalApiRequestIdentifier(
    value: String?,
    label: String,
): String? {
    val normalized = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
    require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
    return normalized
}

/**
 * Builds a new request rather than changing the given one. Four fields must be non-blank, while
 * the note may come back as an empty string.
 */
internal fun normalizeSupportTicketCreateRequest(
    request: SupportTicketCreateRequest,
): SupportTicketCreateRequest {
    return SupportTicketCreateRequest(
        subscriptionId = normalizeApiRequestIdentifier(request.subscriptionId, "subscription id"),
        cityOrOperator = normalizeRequiredApiText(request.cityOrOperator, "city or operator"),
        clientApp = normalizeRequiredApiText(request.clientApp, "client app"),
        errorType = normalizeRequiredApiText(request.errorType, "error type"),
        note = normalizeOptionalApiText(request.note, "support note"),
    )
}

/**
 * Applies the same trim, blank and containsConfigMaterial rules as identifiers, used for free text
 * such as reply messages.
 */
internal fun normalizeRequiredApiText(value: String, label: String): String {
    val normalized = value.trim()
    require(normalized.isNotBlank()) { "$label is required" }
    require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
    return normalized
}

/**
 * Blank input is accepted and returned as an empty string; only the containsConfigMaterial check
 * can reject it.
 */
private fun normalizeOptionalApiText(value: String, label: String): String {
    val normalized = value.trim()
    require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
    return normalized
}

/**
 * A null or blank token returns null, meaning no Authorization header. Otherwise it must pass
 * looksLikeMobileSessionToken or IllegalArgumentException is thrown.
 */
fun mobileSessionBearerToken(token: String?): String? {
    val normalized = token?.trim()?.takeIf { it.isNotBlank() } ?: return null
    require(MobileAuthTokenShape.looksLikeMobileSessionToken(normalized)) {
        "invalid mobile session token"
    }
    return normalized
}

/**
 * Because only allowed characters remain, quotes and semicolons cannot break the header. Example:
 * the field "re ceipt!" becomes "re_ceipt_" and is trimmed to "re_ceipt", and a field name that
 * sanitizes to nothing becomes "file".
 */
fun multipartFileContentDisposition(
    fieldName: String,
    fileName: String,
): String {
    val safeFieldName = fieldName
        .replace(UNSAFE_MULTIPART_FIELD_CHAR, "_")
        .trim('_')
        .ifBlank { "file" }
        .take(MAX_MULTIPART_FIELD_NAME_LENGTH)
    // A file name flagged by containsConfigMaterial is replaced entirely with attachment.bin
    // instead of being sanitized.
    val safeFileName =
        if (MobileAuthTokenShape.containsConfigMaterial(fileName)) {
            "attachment.bin"
        } else {
            // Directory parts are stripped for both separator styles before sanitizing.
            // "C:\Users\x\my scan (1).png" becomes "my scan (1).png", then "my_scan__1_.png".
            fileName
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .replace(UNSAFE_MULTIPART_FILE_NAME_CHAR, "_")
                .trim('_')
                .ifBlank { "attachment.bin" }
                .take(MAX_MULTIPART_FILE_NAME_LENGTH)
        }
    return "form-data; name=\"$safeFieldName\"; filename=\"$safeFileName\""
}
