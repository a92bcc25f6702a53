/*
 * Declares the suspending calls the app makes to the v0 backend, covering account, subscriptions
 * and VPN profiles, billing, wallet, notifications, support, reseller data, session sign-in and
 * ads. Every call returns a typed response except event recording. Callers must run these from a
 * coroutine.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.core.model.ReceiptAttachment
import com.veldario.vpn.core.model.SupportAttachment

interface ApiV0Gateway {
    suspend fun me(): ApiV0MeResponse
    suspend fun subscriptions(): ApiV0SubscriptionsResponse
    suspend fun subscription(id: String): ApiV0SubscriptionResponse
    suspend fun vpnProfile(id: String): ApiV0VpnProfileResponse
    suspend fun invoice(id: String): ApiV0InvoiceResponse
    suspend fun payment(id: String): ApiV0PaymentResponse
    suspend fun paymentInstructions(paymentId: String): ApiV0PaymentInstructionsResponse
    suspend fun walletLedger(limit: Int = 50, beforeId: String? = null): ApiV0WalletLedgerResponse
    suspend fun notifications(scope: String = "management", limit: Int = 50): ApiV0NotificationsResponse
    /**
     * Reads per-notification read state for a scope, checking up to 500 entries by default rather
     * than the 50 used for listing.
     */
    suspend fun notificationReadState(
        scope: String = "management",
        limit: Int = 500,
    ): ApiV0NotificationReadStateResponse
    /**
     * notificationIds has no default, so positional callers must also pass scope; read defaults to
     * marking them read.
     */
    suspend fun updateNotificationReadState(
        scope: String = "management",
        notificationIds: List<String>,
        read: Boolean = true,
    ): ApiV0NotificationReadStateResponse
    suspend fun supportTickets(): ApiV0SupportTicketsResponse
    suspend fun resellerSummary(): ApiV0ResellerSummaryResponse
    suspend fun refreshSubscription(subscriptionId: String): ApiV0ServiceActionResponse
    suspend fun stopSubscription(subscriptionId: String): ApiV0ServiceActionResponse
    /**
     * transferConsent has no default and must always be supplied.
     */
    suspend fun importSubscription(
        subscriptionUrl: String,
        nickname: String?,
        transferConsent: Boolean,
    ): ApiV0ServiceActionResponse
    /**
     * Telegram init data and email token verification both yield a MobileSessionResponse, while
     * the magic-link request returns its own type.
     */
    suspend fun requestTelegramSession(initData: String): MobileSessionResponse
    suspend fun requestEmailMagicLink(email: String): ApiV0MobileSessionEmailLinkResponse
    suspend fun verifyEmailSession(token: String): MobileSessionResponse
    suspend fun revokeMobileSession(): ApiV0MobileSessionRevokeResponse
    suspend fun createInvoice(subscriptionId: String): ApiV0InvoiceResponse
    suspend fun uploadReceipt(paymentId: String, receipt: ReceiptAttachment): ApiV0PaymentResponse
    /**
     * The screenshot defaults to null, so a ticket can be created from the request alone.
     */
    suspend fun createSupportTicket(
        request: SupportTicketCreateRequest,
        screenshot: SupportAttachment? = null,
    ): ApiV0SupportTicketResponse
    suspend fun supportTicketThread(ticketId: String): ApiV0SupportTicketThreadResponse
    suspend fun replySupportTicket(ticketId: String, message: String): ApiV0SupportTicketThreadResponse
    suspend fun appBroadcastNotifications(limit: Int = 20): ApiV0NotificationsResponse
    /**
     * The default placement matches ApiV0AppAdsResponse's own default.
     */
    suspend fun appAds(placement: String = "home_banner"): ApiV0AppAdsResponse
    /**
     * Returns nothing, unlike every other call here.
     */
    suspend fun recordAppEvent(kind: String, dedupKey: String, event: String)
}
