/*
 * Implements the app's repository on top of an API gateway, a token store and an optional
 * dashboard cache, and checks every account-bound response before handing it on. The token store
 * and the cache change together: saving a token clears the cache, and clearing the session clears
 * both. A dashboard load fetches the user record first and compares the user's telegramId with the
 * owner field of the subscriptions, invoices, payments and tickets it then fetches, and
 * notifications must carry the "management" scope. Optional sections fall back to defaults, but
 * credential failures, owner or scope mismatches and cancellation always escape. Single-item calls
 * trim and screen their input before any request, then run through authenticatedAccountApiCall,
 * which fetches the account id and clears the session when credentials are rejected.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.cache.DashboardCache
import com.veldario.vpn.core.model.AppAd
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.InvoiceCreationResult
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.ReceiptAttachment
import com.veldario.vpn.core.model.ReferralSummary
import com.veldario.vpn.core.model.ServiceActionResult
import com.veldario.vpn.core.model.SupportDraft
import com.veldario.vpn.core.model.SupportReplyResult
import com.veldario.vpn.core.model.SupportTicket
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.ApiV0Gateway
import com.veldario.vpn.core.network.ApiV0InvoiceResponse
import com.veldario.vpn.core.network.ApiV0NotificationItem
import com.veldario.vpn.core.network.ApiV0NotificationReadStateResponse
import com.veldario.vpn.core.network.ApiV0NotificationsResponse
import com.veldario.vpn.core.network.ApiV0PaymentInstructionsResponse
import com.veldario.vpn.core.network.ApiV0PaymentResponse
import com.veldario.vpn.core.network.ApiV0ServiceActionResponse
import com.veldario.vpn.core.network.ApiV0Subscription
import com.veldario.vpn.core.network.ApiV0SupportTicket
import com.veldario.vpn.core.network.ApiV0SupportTicketResponse
import com.veldario.vpn.core.network.ApiV0SupportTicketThreadResponse
import com.veldario.vpn.core.network.MobileSessionResponse
import com.veldario.vpn.core.network.SupportTicketCreateRequest
import com.veldario.vpn.core.network.isMobileSessionCredentialFailure
import com.veldario.vpn.core.network.mobileSessionBearerToken
import com.veldario.vpn.core.network.normalizeNotificationReadStateIds
import com.veldario.vpn.core.network.normalizeServiceImportReference
import com.veldario.vpn.core.security.MobileAuthInputShape
import com.veldario.vpn.core.security.MobileAuthTokenShape
import java.util.concurrent.CancellationException

/**
 * When dashboardCache is null, nothing is cached and a failed dashboard load always rethrows its
 * error instead of falling back.
 */
class RemoteVeldarioRepository(
    private val api: ApiV0Gateway,
    private val sessionStore: SessionTokenStore,
    private val dashboardCache: DashboardCache? = null,
) : VeldarioRepository {
    /**
     * A stored token that mobileSessionBearerToken rejects is treated as no session, because
     * runCatching turns the requireNotNull failure into null.
     */
    override fun hasMobileSession(): Boolean =
        sessionStore.token()
            ?.let { runCatching { normalizeMobileSessionToken(it) }.getOrNull() }
            ?.isNotBlank() == true

    override suspend fun saveMobileSessionToken(token: String) {
        // Normalizing first means a malformed token throws before the cache or the store is
        // touched, so the old session survives bad input.
        val normalized = normalizeMobileSessionToken(token)
        // Drop any cached dashboard before storing the new token.
        dashboardCache?.clear()
        sessionStore.saveToken(normalized)
    }

    override suspend fun clearMobileSession() {
        // Logout wipes the cached dashboard snapshot together with the token.
        sessionStore.clear()
        dashboardCache?.clear()
    }

    override suspend fun forgetAccountSession(token: String) {
        // A token that fails normalization returns silently, and the session is cleared only when
        // the normalized token equals the stored one exactly. Stored tokens are saved in
        // normalized form, so a padded copy of the same token still matches.
        val forgotten = runCatching { normalizeMobileSessionToken(token) }.getOrNull()
            ?: return
        if (sessionStore.token() == forgotten) {
            clearMobileSession()
        }
    }

    override suspend fun dashboard(): DashboardState {
        try {
            val dashboard = loadRemoteDashboard()
            // Keep the freshly loaded snapshot for the offline fallback below.
            dashboardCache?.write(dashboard)
            return dashboard
        } catch (error: Throwable) {
            // Cancellation is rethrown first so a cancelled coroutine never falls through to the
            // cached snapshot.
            if (error is CancellationException) throw error
            // A rejected credential wipes both token and cache, so no stale snapshot can be served
            // for a session that no longer exists.
            if (error.isMobileSessionCredentialFailure()) {
                clearMobileSession()
                throw error
            }
            // Offline fallback: with a stored session, return the cached
            // snapshot if there is one; otherwise the original error surfaces.
            if (hasMobileSession()) {
                val cached = dashboardCache?.read()
                if (cached != null) return cached
            }
            throw error
        }
    }

    private suspend fun loadRemoteDashboard(): DashboardState {
        // Every ownership check below compares against this telegramId rendered as a decimal
        // string.
        val me = api.me().user
        val accountUserId = me.telegramId.toString()
        // A failed reseller summary becomes null unless it is a credential failure, a mismatch or
        // a cancellation.
        val reseller = if (me.isReseller) {
            runCatching { api.resellerSummary().reseller }.getOrNullUnlessMobileSessionCredentialFailure()
        } else {
            null
        }
        // Subscriptions are not wrapped in runCatching, so any failure here fails the whole load.
        // A single subscription owned by another user throws DashboardOwnerMismatchException.
        val subscriptionResponses = api.subscriptions().subscriptions.requireSubscriptionDashboardOwner(accountUserId)
        val subscriptions = subscriptionResponses.map { it.toDomain() }
        // distinct() sends one request per invoice: if two subscriptions both carry invoice 7,
        // only one api.invoice("7") call is made.
        val invoiceResults = subscriptionResponses
            .mapNotNull { it.invoiceId }
            .distinct()
            .mapNotNull { invoiceId ->
                val requestedInvoiceId = invoiceId.toString()
                // Only the request runs inside runCatching. A plain failure drops this invoice
                // through mapNotNull, but the owner, id and payment checks run outside it, so a
                // mismatch fails the whole load.
                runCatching { api.invoice(requestedInvoiceId) }
                    .getOrNullUnlessMobileSessionCredentialFailure()
                    ?.requireDashboardOwner(accountUserId)
                    ?.toInvoiceResult()
                    ?.requireMatchingInvoice(requestedInvoiceId)
                    ?.requirePaymentMatchesInvoice()
            }
        val invoices = invoiceResults.map { it.invoice }
        // Payments come only from invoices that returned one, so this list can be shorter than
        // invoices.
        val payments = invoiceResults.mapNotNull { it.payment }
        // If the ledger fails, the wallet shows a one-element list built from the user record
        // instead.
        val wallet = runCatching { api.walletLedger().ledger.map { it.toDomain() } }
            .getOrDefaultUnlessMobileSessionCredentialFailure(
                listOf(me.toWalletEntry()),
            )
        // The ownership check runs inside runCatching, but the fallback helper rethrows
        // DashboardOwnerMismatchException, so one foreign ticket fails the load instead of
        // yielding the empty default.
        val tickets = runCatching {
            api.supportTickets()
                .tickets
                .requireSupportTicketDashboardOwner(accountUserId)
                .map { it.toDomain() }
        }.getOrDefaultUnlessMobileSessionCredentialFailure(emptyList())
        // Read state is loaded before notifications because each item's read flag is derived from
        // membership in this set. If the call fails, the set is empty and every notification maps
        // against it.
        val readIds = runCatching {
            api.notificationReadState(scope = NOTIFICATION_SCOPE, limit = NOTIFICATION_READ_STATE_LIMIT)
                .requireNotificationReadStateScope(NOTIFICATION_SCOPE)
                .readIds
                .toSet()
        }.getOrDefaultUnlessMobileSessionCredentialFailure(emptySet())
        // Both the response scope and every item's scope must equal NOTIFICATION_SCOPE. At most
        // DASHBOARD_NOTIFICATION_LIMIT items are requested.
        val notifications = runCatching {
            api.notifications(scope = NOTIFICATION_SCOPE, limit = DASHBOARD_NOTIFICATION_LIMIT)
                .requireNotificationScope(NOTIFICATION_SCOPE)
                .items
                .map { item -> item.toDomain(readIds) }
        }.getOrDefaultUnlessMobileSessionCredentialFailure(emptyList())
        // The user and referral sections both come from the single me response fetched at the top.
        return DashboardState(
            user = me.toDomain(reseller),
            subscriptions = subscriptions,
            invoices = invoices,
            payments = payments,
            wallet = wallet,
            tickets = tickets,
            referral = me.toReferralSummary(),
            notifications = notifications,
        )
    }

    /**
     * Only the user record is read, so the plain wrapper is used and no separate account id lookup
     * is made.
     */
    override suspend fun referralSummary(): ReferralSummary =
        authenticatedApiCall {
            api.me().user.toReferralSummary()
        }

    /**
     * These two calls are not wrapped, so a credential failure here propagates without clearing
     * the session, and no scope or owner check is applied.
     */
    override suspend fun appBroadcastNotifications(): List<VeldarioNotification> =
        api.appBroadcastNotifications().items.map { it.toDomain() }

    override suspend fun appAds(): List<AppAd> =
        api.appAds().items.map { it.toDomain() }

    override suspend fun reportAppEvent(kind: String, dedupKey: String, event: String) {
        if (dedupKey.isBlank()) return
        // Best-effort: any failure here is swallowed.
        runCatching { api.recordAppEvent(kind = kind, dedupKey = dedupKey, event = event) }
    }

    /**
     * Runs a single authenticated mobile API call and, only when the error is
     * a mobile session credential failure, wipes the locally stored session.
     * Any other error is re-thrown without clearing the token.
     */
    private suspend fun <T> authenticatedApiCall(block: suspend () -> T): T =
        try {
            // The block runs once with no retry. The caller sees the original exception after any
            // cleanup.
            block()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            if (error.isMobileSessionCredentialFailure()) {
                clearMobileSession()
            }
            throw error
        }

    /**
     * This makes three requests: the account id, the subscription and the profile. The profile is
     * requested only after the subscription's id and owner have been confirmed.
     */
    override suspend fun vpnProfile(subscriptionId: String): VpnProfile {
        val requestedSubscriptionId = requireSafeIdentifierInput(subscriptionId, "subscription id")
        return authenticatedAccountApiCall { accountUserId ->
            val subscription = api.subscription(requestedSubscriptionId).subscription
                .requireMatchingSubscription(requestedSubscriptionId)
            subscription.userId.requireDashboardOwner(accountUserId, "subscription")
            // The profile's numeric subscriptionId is compared as a string, so 15 matches "15" but
            // not "015".
            api.vpnProfile(requestedSubscriptionId).profile
                .also { profile ->
                    require(profile.subscriptionId.toString() == requestedSubscriptionId) {
                        "VPN profile response did not match requested subscription"
                    }
                }
                .toDomain()
        }
    }

    /**
     * The owner check applies only when the response includes a subscription. The mapped result's
     * subscriptionId must still equal the requested id.
     */
    override suspend fun refreshSubscription(subscriptionId: String): ServiceActionResult {
        val requestedSubscriptionId = requireSafeIdentifierInput(subscriptionId, "subscription id")
        return authenticatedAccountApiCall { accountUserId ->
            api.refreshSubscription(requestedSubscriptionId)
                .requireServiceActionOwner(accountUserId)
                .toDomain(requestedSubscriptionId, action = "refresh")
                .requireMatchingSubscription(requestedSubscriptionId)
        }
    }

    override suspend fun stopSubscription(subscriptionId: String): ServiceActionResult {
        val requestedSubscriptionId = requireSafeIdentifierInput(subscriptionId, "subscription id")
        return authenticatedAccountApiCall { accountUserId ->
            api.stopSubscription(requestedSubscriptionId)
                .requireServiceActionOwner(accountUserId)
                .toDomain(requestedSubscriptionId, action = "stop")
                .requireMatchingSubscription(requestedSubscriptionId)
        }
    }

    /**
     * The URL is normalized by normalizeServiceImportReference before any request. A blank or
     * whitespace-only nickname becomes null. No id was requested, so the result is built with
     * "imported" and is not matched against a subscription id.
     */
    override suspend fun importSubscription(
        subscriptionUrl: String,
        nickname: String?,
        transferConsent: Boolean,
    ): ServiceActionResult {
        val normalizedSubscriptionUrl = normalizeServiceImportReference(subscriptionUrl)
        val normalizedNickname = nickname?.trim()?.takeIf { it.isNotBlank() }
        return authenticatedAccountApiCall { accountUserId ->
            api.importSubscription(
                normalizedSubscriptionUrl,
                normalizedNickname,
                transferConsent,
            )
                .requireServiceActionOwner(accountUserId)
                .toDomain("imported", action = "import")
        }
    }

    /**
     * The invoice and any payment must belong to the account, and a returned payment must point at
     * the returned invoice. The invoice is not compared with the subscription id.
     */
    override suspend fun createInvoice(subscriptionId: String): InvoiceCreationResult {
        val requestedSubscriptionId = requireSafeIdentifierInput(subscriptionId, "subscription id")
        return authenticatedAccountApiCall { accountUserId ->
            api.createInvoice(requestedSubscriptionId)
                .requireDashboardOwner(accountUserId)
                .toInvoiceResult()
                .requirePaymentMatchesInvoice()
        }
    }

    /**
     * The payment is checked for owner before mapping and for id after mapping, so a foreign or
     * swapped payment throws instead of being shown.
     */
    override suspend fun paymentInstructions(paymentId: String): PaymentInstructions {
        val requestedPaymentId = requireSafeIdentifierInput(paymentId, "payment id")
        return authenticatedAccountApiCall { accountUserId ->
            api.paymentInstructions(requestedPaymentId)
                .requirePaymentOwner(accountUserId)
                .toDomain()
                .requireMatchingPayment(requestedPaymentId)
        }
    }

    /**
     * The "receipt payment" label only changes the mismatch message. The id check still compares
     * against the requested payment id.
     */
    override suspend fun uploadReceipt(paymentId: String, receipt: ReceiptAttachment): Payment {
        val requestedPaymentId = requireSafeIdentifierInput(paymentId, "payment id")
        return authenticatedAccountApiCall { accountUserId ->
            api.uploadReceipt(requestedPaymentId, receipt)
                .requirePaymentOwner(accountUserId, label = "receipt payment")
                .payment
                .toDomain()
                .requireMatchingPayment(requestedPaymentId)
        }
    }

    /**
     * Only the draft's text fields are screened. The screenshot is passed to the API as given.
     */
    override suspend fun createSupportTicket(draft: SupportDraft): SupportTicket {
        // Validate and build the request eagerly so bad input fails before any call.
        val request = draft.toCreateRequest()
        return authenticatedAccountApiCall { accountUserId ->
            api.createSupportTicket(request, draft.screenshot)
                .requireSupportTicketOwner(accountUserId)
                .ticket
                .toDomain()
        }
    }

    /**
     * The ticket's owner and id are both checked. Messages must carry this ticket id or a blank
     * one.
     */
    override suspend fun supportTicketThread(ticketId: String): SupportReplyResult {
        val requestedTicketId = requireSafeIdentifierInput(ticketId, "ticket id")
        return authenticatedAccountApiCall { accountUserId ->
            api.supportTicketThread(requestedTicketId)
                .requireSupportTicketOwner(accountUserId)
                .toDomain()
                .requireMatchingTicket(requestedTicketId)
                .requireMatchingThreadMessages(requestedTicketId)
        }
    }

    /**
     * The reply is trimmed and must be non-blank and free of config material before any request is
     * made.
     */
    override suspend fun replySupportTicket(ticketId: String, message: String): SupportReplyResult {
        val requestedTicketId = requireSafeIdentifierInput(ticketId, "ticket id")
        val normalizedMessage = requireSafeTextInput(message, "reply message")
        return authenticatedAccountApiCall { accountUserId ->
            api.replySupportTicket(requestedTicketId, normalizedMessage)
                .requireSupportTicketOwner(accountUserId)
                .toDomain()
                .requireMatchingTicket(requestedTicketId)
                .requireMatchingThreadMessages(requestedTicketId)
        }
    }

    /**
     * The read flags in the returned list come from the readIds of the update response, not from a
     * fresh read-state fetch.
     */
    override suspend fun markNotificationsRead(
        notificationIds: List<String>,
        read: Boolean,
    ): List<VeldarioNotification> {
        val requestedIds = normalizeNotificationReadStateIds(notificationIds)
        // Nothing left to update after normalization.
        if (requestedIds.isEmpty()) return emptyList()
        // The plain wrapper is used here: there is no account id lookup, and the responses are
        // checked only for scope and mutation result.
        return authenticatedApiCall {
            val readIds = api
                .updateNotificationReadState(
                    scope = NOTIFICATION_SCOPE,
                    notificationIds = requestedIds,
                    read = read,
                )
                .requireNotificationReadStateScope(NOTIFICATION_SCOPE)
                .requireMatchingNotificationMutation(requestedIds, read)
                .readIds
                .toSet()
            // A second request refetches up to DASHBOARD_NOTIFICATION_LIMIT items, so requested
            // ids outside that window do not appear in the result.
            api.notifications(scope = NOTIFICATION_SCOPE, limit = DASHBOARD_NOTIFICATION_LIMIT)
                .requireNotificationScope(NOTIFICATION_SCOPE)
                .items
                .map { item -> item.toDomain(readIds) }
        }
    }

    /**
     * The init data is normalized before sending. Saving the returned token also clears any cached
     * dashboard.
     */
    override suspend fun requestTelegramSession(initData: String): String {
        val normalizedInitData = MobileAuthInputShape.normalizeTelegramInitData(initData)
        return api.requestTelegramSession(normalizedInitData).saveMobileSessionFromResponse()
    }

    /**
     * This call does not wrap credential failures, saves no session and only reports whether the
     * server accepted the request.
     */
    override suspend fun requestEmailMagicLink(email: String): Boolean =
        api.requestEmailMagicLink(normalizeLinkedEmail(email)).accepted

    /**
     * The returned token is the normalized form that was saved, not the raw response value.
     */
    override suspend fun verifyEmailMagicLink(token: String): String {
        val normalizedToken = normalizeEmailVerificationToken(token)
        return api.verifyEmailSession(normalizedToken).saveMobileSessionFromResponse()
    }

    /**
     * The remote revoke is attempted first. Cancellation propagates and skips the local clear,
     * while every other failure is ignored.
     */
    override suspend fun revokeMobileSession() {
        try {
            api.revokeMobileSession()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // The local session is cleared even when the server-side revoke fails.
        }
        clearMobileSession()
    }

    /**
     * Every notification request and check uses NOTIFICATION_SCOPE. Read state is fetched with a
     * wider limit than the displayed list (500 against 20).
     */
    private companion object {
        const val NOTIFICATION_READ_STATE_LIMIT = 500
        const val DASHBOARD_NOTIFICATION_LIMIT = 20
        const val NOTIFICATION_SCOPE = "management"
    }

    /**
     * Runs [block] through [authenticatedApiCall], handing it the telegramId
     * of the authenticated account.
     */
    private suspend fun <T> authenticatedAccountApiCall(block: suspend (String) -> T): T =
        authenticatedApiCall {
            block(currentAccountUserId())
        }

    /**
     * Each call makes its own me request, so every authenticated account call costs one extra
     * round trip.
     */
    internal suspend fun currentAccountUserId(): String =
        api.me().user.telegramId.toString()

    /**
     * On success this returns the value. Mismatches, cancellation and credential failures are
     * rethrown, and any other error gives null. For example, a timeout on the reseller summary
     * yields null, while an owner mismatch propagates.
     */
    private fun <T> Result<T>.getOrNullUnlessMobileSessionCredentialFailure(): T? {
        val error = exceptionOrNull() ?: return getOrNull()
        if (error is DashboardOwnerMismatchException || error is DashboardScopeMismatchException) throw error
        if (error is CancellationException || error.isMobileSessionCredentialFailure()) throw error
        return null
    }

    /**
     * The same escape rules apply as in the nullable variant. getOrThrow cannot throw here because
     * the failure case was handled above.
     */
    private fun <T> Result<T>.getOrDefaultUnlessMobileSessionCredentialFailure(default: T): T {
        val error = exceptionOrNull() ?: return getOrThrow()
        if (error is DashboardOwnerMismatchException || error is DashboardScopeMismatchException) throw error
        if (error is CancellationException || error.isMobileSessionCredentialFailure()) throw error
        return default
    }

    // Email and magic-link input goes through the shared MobileAuthInputShape normalizers.
    private fun normalizeLinkedEmail(email: String): String =
        MobileAuthInputShape.normalizeLinkedEmail(email)

    private fun normalizeEmailVerificationToken(token: String): String =
        MobileAuthInputShape.normalizeEmailVerificationToken(token)

    // Blank or wrongly shaped tokens are refused, as the API client refuses them.
    private fun normalizeMobileSessionToken(token: String): String =
        requireNotNull(mobileSessionBearerToken(token)) { "mobile session token is required" }

    /**
     * sessionToken is preferred over token. A response with neither throws IllegalStateException,
     * and nothing is saved.
     */
    private suspend fun MobileSessionResponse.saveMobileSessionFromResponse(): String {
        val responseSessionToken = sessionToken ?: token ?: error("mobile session response did not include a token")
        val normalizedSessionToken = normalizeMobileSessionToken(responseSessionToken)
        // saveMobileSessionToken normalizes again and clears the dashboard cache before the new
        // token is stored.
        saveMobileSessionToken(normalizedSessionToken)
        return normalizedSessionToken
    }

    /**
     * Each field is validated in turn, so the first bad field's label appears in the exception. An
     * empty note stays an empty string rather than null.
     */
    private fun SupportDraft.toCreateRequest(): SupportTicketCreateRequest =
        SupportTicketCreateRequest(
            subscriptionId = requireSafeIdentifierInput(subscriptionId, "subscription id"),
            cityOrOperator = cityOrOperator.requireSupportField("city or operator"),
            clientApp = clientApp.requireSupportField("client app"),
            errorType = errorType.requireSupportField("error type"),
            note = note.optionalSafeTextInput("support note"),
        )

    private fun String.requireSupportField(label: String): String =
        requireSafeTextInput(this, label)

    /**
     * Surrounding whitespace is trimmed, so "  " fails with "$label is required" while " 12 "
     * returns "12".
     */
    private fun requireNonBlankInput(value: String, label: String): String {
        val normalized = value.trim()
        require(normalized.isNotBlank()) { "$label is required" }
        return normalized
    }

    /**
     * The blank check comes before the config-material check, so empty input reports "required"
     * rather than "invalid".
     */
    private fun requireSafeTextInput(value: String, label: String): String {
        val normalized = requireNonBlankInput(value, label)
        require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
        return normalized
    }

    /**
     * Blank input is allowed here and returns an empty string. Only config material is refused.
     */
    private fun String.optionalSafeTextInput(label: String): String {
        val normalized = trim()
        require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
        return normalized
    }

    /**
     * This applies the same two checks as requireSafeTextInput.
     */
    private fun requireSafeIdentifierInput(value: String, label: String): String {
        val normalized = requireNonBlankInput(value, label)
        require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
        return normalized
    }

    /**
     * Every element is checked, and an empty list passes unchanged.
     */
    private fun List<ApiV0Subscription>.requireSubscriptionDashboardOwner(userId: String): List<ApiV0Subscription> {
        forEach { subscription -> subscription.userId.requireDashboardOwner(userId, "subscription") }
        return this
    }

    /**
     * A missing payment skips its check, while a present one must share the invoice's owner.
     */
    private fun ApiV0InvoiceResponse.requireDashboardOwner(userId: String): ApiV0InvoiceResponse {
        invoice.userId.requireDashboardOwner(userId, "invoice")
        payment?.userId?.requireDashboardOwner(userId, "invoice payment")
        return this
    }

    /**
     * When the response carries no subscription, there is nothing to check, and the response
     * passes through.
     */
    private fun ApiV0ServiceActionResponse.requireServiceActionOwner(userId: String): ApiV0ServiceActionResponse {
        subscription?.userId?.requireDashboardOwner(userId, "service action subscription")
        return this
    }

    private fun ApiV0PaymentInstructionsResponse.requirePaymentOwner(userId: String): ApiV0PaymentInstructionsResponse {
        payment.userId.requireDashboardOwner(userId, "payment instructions")
        return this
    }

    private fun ApiV0PaymentResponse.requirePaymentOwner(
        userId: String,
        label: String = "payment",
    ): ApiV0PaymentResponse {
        payment.userId.requireDashboardOwner(userId, label)
        return this
    }

    private fun ApiV0SupportTicketResponse.requireSupportTicketOwner(userId: String): ApiV0SupportTicketResponse {
        ticket.userId.requireDashboardOwner(userId, "support ticket")
        return this
    }

    private fun ApiV0SupportTicketThreadResponse.requireSupportTicketOwner(
        userId: String,
    ): ApiV0SupportTicketThreadResponse {
        ticket.userId.requireDashboardOwner(userId, "support ticket")
        return this
    }

    private fun List<ApiV0SupportTicket>.requireSupportTicketDashboardOwner(
        userId: String,
    ): List<ApiV0SupportTicket> {
        forEach { ticket -> ticket.userId.requireDashboardOwner(userId, "support ticket") }
        return this
    }

    /**
     * The Long is compared by its decimal string: 42L matches "42".
     * DashboardOwnerMismatchException is one of the errors the dashboard fallback helpers always
     * rethrow.
     */
    private fun Long.requireDashboardOwner(userId: String, label: String) {
        if (toString() != userId) {
            throw DashboardOwnerMismatchException("$label response did not match authenticated user")
        }
    }

    /**
     * require throws IllegalArgumentException, not a mismatch exception, when the ids differ.
     */
    private fun ServiceActionResult.requireMatchingSubscription(subscriptionId: String): ServiceActionResult =
        also { result ->
            require(result.subscriptionId == subscriptionId) {
                "service action response did not match requested subscription"
            }
        }

    private fun ApiV0Subscription.requireMatchingSubscription(subscriptionId: String): ApiV0Subscription =
        also { subscription ->
            require(subscription.id.toString() == subscriptionId) {
                "subscription response did not match requested subscription"
            }
        }

    private fun PaymentInstructions.requireMatchingPayment(paymentId: String): PaymentInstructions =
        also { instructions -> instructions.payment.requireMatchingPayment(paymentId) }

    /**
     * A null payment maps to a null domain payment, so the result may hold an invoice alone.
     */
    private fun ApiV0InvoiceResponse.toInvoiceResult(): InvoiceCreationResult =
        InvoiceCreationResult(invoice = invoice.toDomain(), payment = payment?.toDomain())

    private fun InvoiceCreationResult.requireMatchingInvoice(invoiceId: String): InvoiceCreationResult =
        also { result ->
            require(result.invoice.id == invoiceId) { "invoice response did not match requested invoice" }
        }

    /**
     * With no payment, the check is skipped and the result passes through.
     */
    private fun InvoiceCreationResult.requirePaymentMatchesInvoice(): InvoiceCreationResult {
        payment?.let { payment ->
            require(payment.invoiceId == invoice.id) { "invoice payment response did not match returned invoice" }
        }
        return this
    }

    /**
     * The envelope is checked before the items, so a wrong top-level scope is reported first.
     */
    private fun ApiV0NotificationsResponse.requireNotificationScope(expectedScope: String): ApiV0NotificationsResponse {
        scope.requireNotificationScopeValue(expectedScope, "notification response")
        items.forEach { item -> item.requireNotificationScope(expectedScope) }
        return this
    }

    private fun ApiV0NotificationItem.requireNotificationScope(expectedScope: String): ApiV0NotificationItem {
        scope.requireNotificationScopeValue(expectedScope, "notification item response")
        return this
    }

    private fun ApiV0NotificationReadStateResponse.requireNotificationReadStateScope(
        expectedScope: String,
    ): ApiV0NotificationReadStateResponse {
        scope.requireNotificationScopeValue(expectedScope, "notification read-state response")
        // Each read-state entry carries its own scope, and every entry must match, not only the
        // envelope.
        states.forEach { state -> state.scope.requireNotificationScopeValue(expectedScope, "notification read-state item response") }
        return this
    }

    /**
     * Exact, case-sensitive equality is required. A mismatch raises
     * DashboardScopeMismatchException, which the dashboard fallbacks rethrow.
     */
    private fun String.requireNotificationScopeValue(expectedScope: String, label: String) {
        if (this != expectedScope) {
            throw DashboardScopeMismatchException("$label did not match requested scope")
        }
    }

    /**
     * With read=true, every requested id must be in the returned read set. With read=false, none
     * may be. Example: marking ["a","b"] unread against returned readIds ["b"] fails, because "b"
     * is still read.
     */
    private fun ApiV0NotificationReadStateResponse.requireMatchingNotificationMutation(
        requestedIds: List<String>,
        read: Boolean,
    ): ApiV0NotificationReadStateResponse {
        val returnedIds = readIds.toSet()
        val matchesMutation = if (read) {
            requestedIds.all { it in returnedIds }
        } else {
            requestedIds.none { it in returnedIds }
        }
        require(matchesMutation) { "notification read-state response did not match requested mutation" }
        return this
    }

    private fun Payment.requireMatchingPayment(paymentId: String): Payment =
        also { payment ->
            require(payment.id == paymentId) { "payment response did not match requested payment" }
        }

    private fun SupportReplyResult.requireMatchingTicket(ticketId: String): SupportReplyResult =
        also { result ->
            require(result.ticket.id == ticketId) { "support ticket response did not match requested ticket" }
        }

    /**
     * Messages with a blank ticketId are accepted. Any message naming another ticket fails the
     * check.
     */
    private fun SupportReplyResult.requireMatchingThreadMessages(ticketId: String): SupportReplyResult =
        also { result ->
            require(result.messages.all { it.ticketId.isBlank() || it.ticketId == ticketId }) {
                "support thread response did not match requested ticket"
            }
        }
}
