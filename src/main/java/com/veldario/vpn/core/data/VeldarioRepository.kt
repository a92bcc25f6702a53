/*
 * Declares the app's data operations as one interface: mobile session, dashboard and VPN profiles,
 * subscription actions and imports, invoices and receipts, support tickets, notifications,
 * Telegram or email sign-in, referrals, ads and event reporting. Every member except
 * hasMobileSession suspends. Five members have default bodies that return null or do nothing, so
 * an implementation may skip them.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.AppAd
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.ImportPreview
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

interface VeldarioRepository {
    fun hasMobileSession(): Boolean
    suspend fun saveMobileSessionToken(token: String)
    suspend fun clearMobileSession()
    suspend fun dashboard(): DashboardState
    suspend fun vpnProfile(subscriptionId: String): VpnProfile
    /**
     * Returns null unless an implementation overrides it.
     */
    suspend fun subscriptionSourceHost(subscriptionId: String): String? = null
    suspend fun refreshSubscription(subscriptionId: String): ServiceActionResult
    suspend fun stopSubscription(subscriptionId: String): ServiceActionResult
    suspend fun importSubscription(
        subscriptionUrl: String,
        nickname: String?,
        transferConsent: Boolean,
    ): ServiceActionResult
    /**
     * Returns null unless overridden, so callers must handle the case with no preview.
     */
    suspend fun previewImport(subscriptionUrl: String): ImportPreview? = null
    suspend fun deleteSubscriptionGroup(groupKey: String) = Unit
    suspend fun createInvoice(subscriptionId: String): InvoiceCreationResult
    suspend fun paymentInstructions(paymentId: String): PaymentInstructions
    suspend fun uploadReceipt(paymentId: String, receipt: ReceiptAttachment): Payment
    suspend fun createSupportTicket(draft: SupportDraft): SupportTicket
    suspend fun supportTicketThread(ticketId: String): SupportReplyResult
    suspend fun replySupportTicket(ticketId: String, message: String): SupportReplyResult
    /**
     * The read flag defaults to true, so calling with ids alone marks them as read.
     */
    suspend fun markNotificationsRead(
        notificationIds: List<String>,
        read: Boolean = true,
    ): List<VeldarioNotification>

    /**
     * Does nothing unless overridden; cleared defaults to true, as read does above.
     */
    suspend fun clearNotifications(
        notificationIds: List<String>,
        cleared: Boolean = true,
    ) = Unit

    suspend fun requestTelegramSession(initData: String): String
    suspend fun requestEmailMagicLink(email: String): Boolean
    suspend fun verifyEmailMagicLink(token: String): String
    suspend fun revokeMobileSession()
    /**
     * Does nothing unless overridden.
     */
    suspend fun forgetAccountSession(token: String) = Unit
    suspend fun referralSummary(): ReferralSummary
    suspend fun appBroadcastNotifications(): List<VeldarioNotification>
    suspend fun appAds(): List<AppAd>
    /**
     * The kind, dedupKey and event strings are passed through to the implementation as given.
     */
    suspend fun reportAppEvent(kind: String, dedupKey: String, event: String)
}
