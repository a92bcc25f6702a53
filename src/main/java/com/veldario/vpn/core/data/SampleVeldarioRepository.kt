/*
 * Implements VeldarioRepository entirely from fixed in-memory objects, with no network calls. The
 * reseller summary feeds the user, the user's id ties subscriptions, invoice, tickets and
 * notifications together, and the invoice feeds the payment. Action methods return copies that
 * carry the action's new state and leave the stored values unchanged. The only mutable state is
 * notification read and cleared flags, kept in localState and overlaid on the fixed notification
 * list whenever dashboard or markNotificationsRead builds a result. Input helpers from the network
 * and security packages still run on import URLs, notification ids and auth inputs.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.AppAd
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.VeldarioUser
import com.veldario.vpn.core.model.Invoice
import com.veldario.vpn.core.model.InvoiceCreationResult
import com.veldario.vpn.core.model.InvoiceStatus
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentCardInstructions
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.PaymentStatus
import com.veldario.vpn.core.model.ReceiptAttachment
import com.veldario.vpn.core.model.ReferralSummary
import com.veldario.vpn.core.model.ResellerSummary
import com.veldario.vpn.core.model.ServiceActionResult
import com.veldario.vpn.core.model.ServiceHealth
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.model.SupportDraft
import com.veldario.vpn.core.model.SupportReplyResult
import com.veldario.vpn.core.model.SupportThreadMessage
import com.veldario.vpn.core.model.SupportTicket
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.model.VpnRoute
import com.veldario.vpn.core.model.WalletEntry
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.network.normalizeNotificationReadStateIds
import com.veldario.vpn.core.network.normalizeServiceImportReference
import com.veldario.vpn.core.security.MobileAuthInputShape

/**
 * Every override returns at once from values built when the instance is created, so ids seen in
 * dashboard match the ids that vpnProfile, refreshSubscription and stopSubscription look up.
 */
class SampleVeldarioRepository : VeldarioRepository {
    /**
     * The counts are literals, not derived: testAccountRemaining 10 equals testAccountLimit 12
     * minus testAccountCount 2, so changing one means updating the others by hand.
     */
    private val reseller = ResellerSummary(
        id = "reseller-171",
        userId = "user-8899",
        status = "active",
        balance = 4_800_000,
        creditLimit = 12_000_000,
        commissionPolicy = "weekly_toman",
        customerCount = 12,
        activeServices = 9,
        expiredServices = 2,
        paidOrders = 31,
        sales = 18_400_000,
        commission = 3_680_000,
        testAccountCount = 2,
        testAccountLimit = 12,
        testAccountRemaining = 10,
    )

    /**
     * The id matches reseller.userId. walletBalance 320_000 equals the last wallet entry's
     * balanceAfter in dashboard and the invoice amount.
     */
    private val user = VeldarioUser(
        id = "user-8899",
        telegramId = "1234567890",
        linkedEmail = "sample.user@example.com",
        displayName = "Sample User",
        walletBalance = 320_000,
        resellerState = reseller,
    )

    /**
     * The Long literal keeps the byte math out of Int range: 100 × 1024³ is 107,374,182,400, far
     * above Int's 2,147,483,647. The second entry uses 51 of 60 GiB, which is 85%. That fits its
     * Limited status, Degraded health and the warning notification that targets it.
     */
    private val subscriptions = listOf(
        Subscription(
            id = "sub-it-17364",
            userId = user.id,
            planId = "pro-30d-100gb",
            name = "ایتالیا Reality - ۱۰۰ گیگابایت",
            status = SubscriptionStatus.Active,
            panelStatus = "online",
            subscriptionUrlPresent = true,
            expiresAt = "2026-07-13T20:30:00Z",
            trafficLimitBytes = 100L * 1024 * 1024 * 1024,
            trafficUsedBytes = 38L * 1024 * 1024 * 1024,
            lastOnlineAt = "2026-06-13T10:02:00Z",
            region = "Italy",
            protocol = VpnProtocol.VlessReality,
            health = ServiceHealth.Healthy,
            categoryId = "reality",
            categoryLabel = "Reality",
            categoryExplicit = true,
        ),
        Subscription(
            id = "sub-tr-17365",
            userId = user.id,
            planId = "cdn-30d-60gb",
            name = "ترکیه CDN - ۶۰ گیگابایت",
            status = SubscriptionStatus.Limited,
            panelStatus = "cdn_check_required",
            subscriptionUrlPresent = true,
            expiresAt = "2026-06-24T09:00:00Z",
            trafficLimitBytes = 60L * 1024 * 1024 * 1024,
            trafficUsedBytes = 51L * 1024 * 1024 * 1024,
            lastOnlineAt = "2026-06-12T21:18:00Z",
            region = "Turkey",
            protocol = VpnProtocol.VlessWsCdn,
            health = ServiceHealth.Degraded,
            categoryId = "cdn",
            categoryLabel = "CDN",
            categoryExplicit = true,
            isCdn = true,
        ),
    )

    /**
     * createInvoice copies this invoice, so its Pending status, currency and amount carry over to
     * every renewal invoice.
     */
    private val invoice = Invoice(
        id = "inv-31453",
        userId = user.id,
        status = InvoiceStatus.Pending,
        currency = "IRR",
        amount = 320_000,
        paymentMethod = "wallet_or_receipt",
        createdAt = "2026-06-13T09:40:00Z",
        expiresAt = "2026-06-13T21:40:00Z",
    )

    /**
     * Amount and createdAt are read from invoice, so this property must stay declared after
     * invoice. Property initializers run in order, and moving it earlier would read invoice before
     * it is set.
     */
    private val payment = Payment(
        id = "pay-9256",
        invoiceId = invoice.id,
        status = PaymentStatus.Review,
        method = "receipt",
        amount = invoice.amount,
        riskState = "normal",
        reviewState = "pending_admin_review",
        createdAt = invoice.createdAt,
    )

    /**
     * The read flags here are only baselines. localState's snapshot overrides them for ids it has
     * recorded, so returned flags can differ from these literals.
     */
    private val notifications = listOf(
        VeldarioNotification(
            id = "payment-pay-9256",
            scope = "management",
            audience = "user",
            kind = "پرداخت",
            title = "رسید در صف بررسی است",
            detail = "رسید پرداخت شما ثبت شده و نتیجه از همین بخش قابل پیگیری است.",
            status = "review",
            statusLabel = "در بررسی",
            severity = "info",
            createdAt = "2026-06-13T09:42:00Z",
            targetType = "payment",
            targetId = payment.id,
            read = false,
        ),
        VeldarioNotification(
            id = "service-sub-tr-17365",
            scope = "management",
            audience = "user",
            kind = "سرویس",
            title = "سرویس Turkey CDN نزدیک محدودیت است",
            detail = "برای جلوگیری از قطع اتصال، مصرف ترافیک و زمان تمدید را بررسی کنید.",
            status = "limited",
            statusLabel = "نیازمند توجه",
            severity = "warning",
            createdAt = "2026-06-12T21:18:00Z",
            targetType = "subscription",
            targetId = "sub-tr-17365",
            read = true,
        ),
    )

    /**
     * Holds read and cleared changes between calls. It lives only as long as this repository
     * instance.
     */
    private val localState = NotificationLocalState.inMemory()
    /**
     * Always true. Save and clear below do nothing, so no call here ever changes session state.
     */
    override fun hasMobileSession(): Boolean = true

    override suspend fun saveMobileSessionToken(token: String) = Unit

    override suspend fun clearMobileSession() = Unit

    /**
     * Builds a new DashboardState on each call. The wallet entries chain their balances: 0 plus a
     * 440,000 credit gives 440,000, and a 120,000 debit (stored as a negative amount) leaves
     * 320,000, matching user.walletBalance. Notifications pass through the current local snapshot,
     * so earlier mark-read calls show up here.
     */
    override suspend fun dashboard(): DashboardState {
        return DashboardState(
            user = user,
            subscriptions = subscriptions,
            invoices = listOf(invoice),
            payments = listOf(payment),
            wallet = listOf(
                WalletEntry(
                    id = "wallet-1",
                    amount = 440_000,
                    reason = "شارژ کیف پول",
                    direction = "credit",
                    balanceBefore = 0,
                    balanceAfter = 440_000,
                    createdAt = "2026-06-12T08:30:00Z",
                ),
                WalletEntry(
                    id = "wallet-2",
                    amount = -120_000,
                    reason = "تمدید سرویس",
                    direction = "debit",
                    balanceBefore = 440_000,
                    balanceAfter = 320_000,
                    createdAt = "2026-06-12T19:10:00Z",
                ),
            ),
            tickets = listOf(
                SupportTicket(
                    id = "ticket-474",
                    userId = user.id,
                    status = "open",
                    category = "connection",
                    priority = "normal",
                    lastActivityAt = "2026-06-13T09:10:00Z",
                ),
            ),
            referral = referralSummary(),
            notifications = localState.snapshot().applyTo(notifications),
        )
    }

    /**
     * first throws NoSuchElementException for any id not in the two subscriptions. The CDN bundle
     * is multi-line: a comment line, a trojan entry, then a vless entry. Other protocols put the
     * raw subscription name, unescaped, into the URI fragment.
     */
    override suspend fun vpnProfile(subscriptionId: String): VpnProfile {
        val subscription = subscriptions.first { it.id == subscriptionId }
        val rawBundle = when (subscription.protocol) {
            VpnProtocol.VlessReality -> "vless://user@direct-reality.example.invalid:5051?security=reality&type=tcp&sni=snapp.ir&fp=chrome&pbk=fake-public-key&sid=abcd#Italy%20Reality%20-%20100GB"
            VpnProtocol.VlessWsCdn -> "# Veldario sample subscription bundle\ntrojan://trojan-user@fallback.example.invalid:443?security=none&password=cdn-secret#Unsupported fallback\nvless://user@cdn.example.invalid:443?security=tls&type=ws&path=/assets/sync&sni=cdn.example.invalid&host=cdn.example.invalid#Turkey%20CDN%20-%2060GB"
            else -> "vless://user@example.invalid:443#${subscription.name}"
        }
        // The preview and rawConfig both come from the same rawBundle. Only the preview passes
        // through VeldarioRedactor.redact; rawConfig keeps the full text.
        return VpnProfile(
            id = "profile-$subscriptionId",
            subscriptionId = subscriptionId,
            label = subscription.name,
            protocol = subscription.protocol,
            route = when (subscription.protocol) {
                // The route host is a separate literal from the host inside rawBundle. Route and
                // config are not derived from each other, so keep them in step by hand.
                VpnProtocol.VlessReality -> VpnRoute("direct-reality.veldario.internal", 5051, "tcp", "reality")
                // This path literal differs from the path in the CDN bundle string. The two are
                // independent values.
                VpnProtocol.VlessWsCdn -> VpnRoute("cdn.example.invalid", 443, "websocket", "cdn.example.invalid", path = "/assets/.../sync")
                else -> VpnRoute("profile.veldario.invalid", 443, "unknown")
            },
            redactedConfigPreview = VeldarioRedactor.redact(rawBundle),
            rawConfig = rawBundle,
        )
    }

    /**
     * Returns the stored subscription unchanged with a queued status. An unknown id throws from
     * first, as in vpnProfile.
     */
    override suspend fun refreshSubscription(subscriptionId: String): ServiceActionResult {
        val subscription = subscriptions.first { it.id == subscriptionId }
        return ServiceActionResult(subscriptionId, "refresh", "queued", "sync_queued", subscription)
    }

    /**
     * The Disabled status exists only in the returned copy. The list is unchanged, so the next
     * dashboard call still shows the original status.
     */
    override suspend fun stopSubscription(subscriptionId: String): ServiceActionResult {
        val subscription = subscriptions.first { it.id == subscriptionId }
        return ServiceActionResult(
            subscriptionId = subscriptionId,
            action = "stop",
            status = "queued",
            message = "stop_queued",
            updatedSubscription = subscription.copy(
                status = SubscriptionStatus.Disabled,
                panelStatus = "stop_queued",
            ),
        )
    }

    /**
     * normalizeServiceImportReference runs on the URL, but its return value is dropped and the URL
     * never appears in the result.
     */
    override suspend fun importSubscription(
        subscriptionUrl: String,
        nickname: String?,
        transferConsent: Boolean,
    ): ServiceActionResult {
        normalizeServiceImportReference(subscriptionUrl)
        // A null or blank nickname becomes null, so the message falls back to "import_queued". For
        // example, nickname "  " with transferConsent true gives status "transfer_requested" and
        // message "import_queued".
        val cleanName = nickname?.trim()?.takeIf { it.isNotBlank() }
        return ServiceActionResult(
            subscriptionId = "import-preview",
            action = "import",
            status = if (transferConsent) "transfer_requested" else "import_queued",
            message = cleanName ?: "import_queued",
            updatedSubscription = null,
        )
    }

    /**
     * subscriptionId is not checked against the list. For "sub-x" this yields "inv-renew-sub-x"
     * and a payment "pay-renew-sub-x" whose invoiceId points back to it. Both keep the 320,000
     * amount.
     */
    override suspend fun createInvoice(subscriptionId: String): InvoiceCreationResult {
        val pending = invoice.copy(
            id = "inv-renew-$subscriptionId",
        )
        return InvoiceCreationResult(
            invoice = pending,
            payment = payment.copy(
                id = "pay-renew-$subscriptionId",
                invoiceId = pending.id,
                status = PaymentStatus.Pending,
                reviewState = "awaiting_receipt",
            ),
        )
    }

    /**
     * Any paymentId is echoed back in a Pending copy. The card details are the same for every
     * payment.
     */
    override suspend fun paymentInstructions(paymentId: String): PaymentInstructions {
        return PaymentInstructions(
            payment = payment.copy(id = paymentId, status = PaymentStatus.Pending, reviewState = "awaiting_receipt"),
            card = PaymentCardInstructions(
                id = "card-7",
                cardNumber = "0000000000000000",
                maskedNumber = "000000******0000",
                cardHolder = "Veldario Test",
            ),
        )
    }

    /**
     * The receipt's contents are not kept. Only its name and size go into reviewState: "a.jpg"
     * with 2048 bytes gives "receipt:a.jpg:2048".
     */
    override suspend fun uploadReceipt(paymentId: String, receipt: ReceiptAttachment): Payment {
        return payment.copy(
            id = paymentId,
            status = PaymentStatus.Review,
            riskState = "normal",
            reviewState = "receipt:${receipt.fileName}:${receipt.bytes.size}",
        )
    }

    /**
     * Only draft.errorType is used. The id is always "ticket-new", so repeated calls return
     * tickets that share one id.
     */
    override suspend fun createSupportTicket(draft: SupportDraft): SupportTicket {
        return SupportTicket(
            id = "ticket-new",
            userId = user.id,
            status = "open",
            category = draft.errorType,
            priority = "normal",
            lastActivityAt = "2026-06-13T11:00:00Z",
        )
    }

    /**
     * The id is trimmed before use, so " 474 " yields ticket "474" and message ids
     * "sample-support-474" and "sample-user-474". sentCount is 0 because nothing is sent.
     */
    override suspend fun supportTicketThread(ticketId: String): SupportReplyResult {
        val cleanTicketId = ticketId.trim()
        return SupportReplyResult(
            ticket = SupportTicket(
                id = cleanTicketId,
                userId = user.id,
                status = "open",
                category = "connection",
                priority = "normal",
                lastActivityAt = "2026-06-13T11:30:00Z",
            ),
            messages = listOf(
                SupportThreadMessage(
                    id = "sample-support-$cleanTicketId",
                    ticketId = cleanTicketId,
                    role = "support",
                    eventType = "admin_reply",
                    text = "لطفا ابتدا سرویس را رفرش کنید و دوباره اتصال را تست کنید.",
                    createdAt = "2026-06-13T11:10:00Z",
                ),
                SupportThreadMessage(
                    id = "sample-user-$cleanTicketId",
                    ticketId = cleanTicketId,
                    role = "user",
                    eventType = "user_reply",
                    text = "بعد از رفرش همچنان خطا دارم.",
                    createdAt = "2026-06-13T11:20:00Z",
                ),
            ),
            sentCount = 0,
        )
    }

    /**
     * Unlike supportTicketThread, ticketId is used untrimmed while the message text is trimmed.
     * The result holds only the new reply, not the earlier thread, and sentCount is 1.
     */
    override suspend fun replySupportTicket(ticketId: String, message: String): SupportReplyResult {
        return SupportReplyResult(
            ticket = SupportTicket(
                id = ticketId,
                userId = user.id,
                status = "open",
                category = "connection",
                priority = "normal",
                lastActivityAt = "2026-06-13T11:30:00Z",
            ),
            messages = listOf(
                SupportThreadMessage(
                    id = "sample-reply-$ticketId",
                    ticketId = ticketId,
                    role = "user",
                    eventType = "user_reply",
                    text = message.trim(),
                    createdAt = "2026-06-13T11:30:00Z",
                ),
            ),
            sentCount = 1,
        )
    }

    /**
     * Ids are normalized first, then collected into a set so duplicates count once. The returned
     * list reflects the update just made.
     */
    override suspend fun markNotificationsRead(notificationIds: List<String>, read: Boolean): List<VeldarioNotification> {
        val targetIds = normalizeNotificationReadStateIds(notificationIds).toSet()
        localState.markRead(targetIds, read)
        return localState.snapshot().applyTo(notifications)
    }

    /**
     * Unlike markNotificationsRead, the ids are passed to localState without normalization.
     * Nothing is returned.
     */
    override suspend fun clearNotifications(notificationIds: List<String>, cleared: Boolean) {
        localState.markCleared(notificationIds, cleared)
    }

    /**
     * The normalizer runs inside also, after the token literal is created but before it is
     * returned. Its result is discarded, and the same token is returned for every input it
     * accepts.
     */
    override suspend fun requestTelegramSession(initData: String): String {
        return "sample-mobile-session-token".also {
            MobileAuthInputShape.normalizeTelegramInitData(initData)
        }
    }

    /**
     * Returns true only when the normalized address equals user.linkedEmail, ignoring case. No
     * link is actually sent.
     */
    override suspend fun requestEmailMagicLink(email: String): Boolean {
        return MobileAuthInputShape.normalizeLinkedEmail(email).equals(user.linkedEmail, ignoreCase = true)
    }

    /**
     * Works like requestTelegramSession: the verification token is normalized and discarded, then
     * the fixed session token is returned.
     */
    override suspend fun verifyEmailMagicLink(token: String): String {
        return "sample-mobile-session-token".also {
            MobileAuthInputShape.normalizeEmailVerificationToken(token)
        }
    }

    /**
     * Does nothing, matching clearMobileSession. hasMobileSession stays true afterwards.
     */
    override suspend fun revokeMobileSession() = Unit

    /**
     * Fixed values. dashboard calls this too, so both paths always report the same referral data.
     */
    override suspend fun referralSummary(): ReferralSummary {
        return ReferralSummary(
            inviteLink = "https://t.me/sample_vpn_bot?start=ref_user_8899",
            successfulReferrals = 12,
            pendingRewards = 740_000,
        )
    }

    /**
     * Always empty. The fixed notifications are only reachable through dashboard and
     * markNotificationsRead.
     */
    override suspend fun appBroadcastNotifications(): List<VeldarioNotification> = emptyList()

    override suspend fun appAds(): List<AppAd> = emptyList()

    /**
     * Events are discarded. dedupKey is never checked, so repeated reports have no effect.
     */
    override suspend fun reportAppEvent(kind: String, dedupKey: String, event: String) = Unit
}
