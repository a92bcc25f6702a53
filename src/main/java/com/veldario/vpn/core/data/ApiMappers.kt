/*
 * Converts API v0 network responses into the app's domain models, one extension function per
 * response type, falling back field by field when values are missing, blank or named differently.
 * Loose JSON maps such as dashboards, metadata and support threads are read through small key-list
 * helpers, where the first usable key wins. Free-form strings are sorted into status and protocol
 * enums by ordered substring checks, and any text shown to the user goes through the redactor
 * before display. VPN routes come from XrayConfig metadata when it is available, otherwise from
 * the share URI's host, port and query. The only state is a few constants.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.config.ServerCategoryPolicy
import com.veldario.vpn.core.config.firstVpnQueryValue
import com.veldario.vpn.core.config.parseVpnConfigQueryParamsOrNull
import com.veldario.vpn.core.model.AppAd
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.VeldarioUser
import com.veldario.vpn.core.model.Invoice
import com.veldario.vpn.core.model.InvoiceStatus
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentCardInstructions
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.PaymentStatus
import com.veldario.vpn.core.model.ReferralSummary
import com.veldario.vpn.core.model.ResellerSummary
import com.veldario.vpn.core.model.ServiceActionResult
import com.veldario.vpn.core.model.ServiceHealth
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.model.SupportReplyResult
import com.veldario.vpn.core.model.SupportThreadMessage
import com.veldario.vpn.core.model.SupportTicket
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.model.VpnRoute
import com.veldario.vpn.core.model.WalletEntry
import com.veldario.vpn.core.network.ApiV0AppAdItem
import com.veldario.vpn.core.network.ApiV0Invoice
import com.veldario.vpn.core.network.ApiV0NotificationItem
import com.veldario.vpn.core.network.ApiV0Payment
import com.veldario.vpn.core.network.ApiV0PaymentCard
import com.veldario.vpn.core.network.ApiV0PaymentInstructionsResponse
import com.veldario.vpn.core.network.ApiV0ResellerState
import com.veldario.vpn.core.network.ApiV0ServiceActionResponse
import com.veldario.vpn.core.network.ApiV0Subscription
import com.veldario.vpn.core.network.ApiV0SupportTicket
import com.veldario.vpn.core.network.ApiV0SupportTicketThreadResponse
import com.veldario.vpn.core.network.ApiV0User
import com.veldario.vpn.core.network.ApiV0VpnProfile
import com.veldario.vpn.core.network.ApiV0VpnRoute
import com.veldario.vpn.core.network.ApiV0WalletLedgerEntry
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.vpn.XrayConfig
import java.net.URI
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Builds the user model and attaches reseller data only when the reseller state says it is active;
 * the user's own test-account counts are passed in as fallbacks, with null read as 0.
 */
internal fun ApiV0User.toDomain(reseller: ApiV0ResellerState? = null): VeldarioUser {
    val userId = telegramId.toString()
    // The display name prefers a non-blank first name, then a non-blank username, and is empty
    // when neither is set.
    val displayName = firstName?.takeIf { it.isNotBlank() }
        ?: username?.takeIf { it.isNotBlank() }
        ?: ""
    // A non-blank linked email wins over the plain email; if both are blank the user has no
    // contact email.
    val contactEmail = linkedEmail?.takeIf { it.isNotBlank() } ?: email?.takeIf { it.isNotBlank() }
    // Only the two listed status words count as blocked, in any letter case; every other status
    // leaves the user unblocked.
    val blocked = status.equals("blocked", ignoreCase = true) || status.equals("disabled", ignoreCase = true)
    return VeldarioUser(
        id = userId,
        telegramId = userId,
        linkedEmail = contactEmail,
        displayName = displayName,
        walletBalance = balance,
        blocked = blocked,
        resellerState = reseller?.takeIf { it.active }?.toDomain(
            userId = userId,
            userTestAccountCount = testAccountCount ?: 0,
            userTestAccountLimit = testAccountLimit ?: 0,
        ),
    )
}

/**
 * Creates a single wallet entry that stands for the current balance rather than a real ledger row,
 * so balanceAfter equals the amount and createdAt is empty; the id is built from the user id and
 * is stable across calls.
 */
internal fun ApiV0User.toWalletEntry(): WalletEntry =
    WalletEntry(
        id = "wallet-balance-$telegramId",
        amount = balance,
        reason = "موجودی فعلی",
        direction = "balance",
        balanceAfter = balance,
        createdAt = "",
    )

internal fun ApiV0User.toReferralSummary(): ReferralSummary {
    // Without a custom code, the code is built from the user id, for example user_42, and is used
    // only when neither invite-link field is non-blank.
    val code = customReferralCode?.takeIf { it.isNotBlank() } ?: "user_$telegramId"
    // Both counters accept either of two field names and are clamped at zero, so a reported -1
    // shows as 0.
    return ReferralSummary(
        inviteLink = listOf(referralInviteLink, inviteLink).firstOrNull { !it.isNullOrBlank() }
            ?: "https://t.me/sample_vpn_bot?start=$code",
        successfulReferrals = (successfulReferrals ?: successfulReferralCount ?: 0).coerceAtLeast(0),
        pendingRewards = (pendingReferralRewards ?: pendingRewards ?: 0).coerceAtLeast(0),
    )
}

/**
 * Builds the subscription model; protocol and route come from the subscription URL's config
 * metadata when it yields any, and otherwise the protocol comes from the label heuristic in
 * protocolFamily.
 */
internal fun ApiV0Subscription.toDomain(): Subscription =
    run {
        // The panel's state string is checked first; the plain status is used only when the state
        // is blank.
        val status = toSubscriptionStatus(status = state, fallback = this.status)
        val configMetadata = subscriptionUrl?.let(XrayConfig::metadataForRuntimeConfig)
        val protocol = configMetadata?.protocol ?: protocolFamily()
        // The category is resolved from the same display name the UI shows, so a nickname can
        // change which category a service lands in.
        val category = ServerCategoryPolicy.resolve(displayName())
        Subscription(
            id = id.toString(),
            userId = userId.toString(),
            planId = productPlanId?.toString() ?: "plan-$id",
            name = displayName(),
            status = status,
            panelStatus = statusLabel(),
            subscriptionUrlPresent = !subscriptionUrl.isNullOrBlank(),
            expiresAt = expireAt ?: "",
            trafficLimitBytes = dataLimitBytes,
            trafficUsedBytes = usedTrafficBytes,
            lastOnlineAt = lastOnlineAt,
            region = locationLabel ?: locationKey ?: "Veldario",
            protocol = protocol,
            health = healthFor(status),
            route = configMetadata?.route,
            categoryId = category.id,
            categoryLabel = category.label,
            categoryExplicit = category.explicit,
            isCdn = category.cdn,
            accountName = username?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

/**
 * Builds a connectable profile from a subscription; rawConfig stays null unless the URL contains a
 * supported Xray URI, and the preview then shows redacted placeholder text.
 */
internal fun ApiV0Subscription.toVpnProfile(): VpnProfile =
    run {
        // The route fallback below is still given the unfiltered URL, so a host can be parsed from
        // it even when it is not a usable runtime config.
        val rawConfig = supportedRuntimeConfigOrNull(subscriptionUrl.orEmpty())
        val configMetadata = rawConfig?.let(XrayConfig::metadataForRuntimeConfig)
        val resolvedProtocol = configMetadata?.protocol ?: protocolFamily()
        VpnProfile(
            id = "profile-$id",
            subscriptionId = id.toString(),
            label = displayName(),
            protocol = resolvedProtocol,
            route = configMetadata?.route ?: toVpnRoute(
                rawConfig = subscriptionUrl.orEmpty(),
                protocol = resolvedProtocol,
                fallbackHost = locationKey,
            ),
            redactedConfigPreview = VeldarioRedactor.redact(rawConfig ?: "config not available"),
            rawConfig = rawConfig,
        )
    }

/**
 * Maps a server-sent profile; when its raw config holds a supported URI, the route is derived from
 * that config with the server route's host as the fallback, otherwise the server route is copied
 * as is.
 */
internal fun ApiV0VpnProfile.toDomain(): VpnProfile =
    run {
        // An unsupported or blank raw config becomes null here, so rawConfig on the model is
        // either usable or absent.
        val safeRawConfig = supportedRuntimeConfigOrNull(rawConfig)
        val resolvedProtocol = protocol.toVpnProtocol()
        VpnProfile(
            id = id,
            subscriptionId = subscriptionId.toString(),
            label = label,
            protocol = resolvedProtocol,
            route = safeRawConfig?.let { raw ->
                toVpnRoute(rawConfig = raw, protocol = resolvedProtocol, fallbackHost = route.host)
            } ?: route.toDomain(),
            redactedConfigPreview = VeldarioRedactor.redact(
                redactedConfigPreview.takeIf { it.isNotBlank() } ?: safeRawConfig ?: "config not available",
            ),
            rawConfig = safeRawConfig,
        )
    }

internal fun ApiV0VpnRoute.toDomain(): VpnRoute =
    VpnRoute(host = host, port = port, transport = transport, sni = sni, path = path)

/**
 * A subscription in the response takes precedence for the id; the message falls back to the status
 * text.
 */
internal fun ApiV0ServiceActionResponse.toDomain(subscriptionId: String, action: String): ServiceActionResult =
    ServiceActionResult(
        subscriptionId = subscription?.toDomain()?.id ?: subscriptionId,
        action = action,
        status = status,
        message = message ?: status,
        updatedSubscription = subscription?.toDomain(),
    )

/**
 * expiresAt tries two metadata keys, then the paid time, then the creation time, and is empty only
 * when all of them are missing.
 */
internal fun ApiV0Invoice.toDomain(): Invoice =
    Invoice(
        id = id.toString(),
        userId = userId.toString(),
        status = toInvoiceStatus(status),
        currency = currency,
        amount = payableAmount,
        paymentMethod = "wallet_or_receipt",
        createdAt = createdAt ?: "",
        expiresAt = stringValue(metadata, "expires_at", "expire_at") ?: paidAt ?: createdAt ?: "",
    )

/**
 * reviewState is a fixed label chosen by the receipt-risk flag; the payment method is the gateway
 * type.
 */
internal fun ApiV0Payment.toDomain(): Payment =
    Payment(
        id = id.toString(),
        invoiceId = invoiceId.toString(),
        status = toPaymentStatus(status),
        method = gatewayType,
        amount = amount,
        riskState = receiptRiskLabel,
        reviewState = if (receiptRiskRequiresConfirmation) "requires_confirmation" else "normal",
        createdAt = createdAt ?: "",
        reviewedAt = paidAt,
    )

internal fun ApiV0PaymentInstructionsResponse.toDomain(): PaymentInstructions =
    PaymentInstructions(
        payment = payment.toDomain(),
        card = card.toDomain(),
    )

internal fun ApiV0PaymentCard.toDomain(): PaymentCardInstructions =
    PaymentCardInstructions(
        id = id.toString(),
        cardNumber = cardNumber,
        maskedNumber = maskedNumber,
        cardHolder = cardHolder,
    )

/**
 * Debits are stored as negative amounts in any letter case, so a debit of 500 becomes -500 and
 * sums over entries give the net change.
 */
internal fun ApiV0WalletLedgerEntry.toDomain(): WalletEntry =
    WalletEntry(
        id = id.toString(),
        amount = if (direction.equals("debit", ignoreCase = true)) -amount else amount,
        reason = reason,
        direction = direction,
        balanceBefore = balanceBefore,
        balanceAfter = balanceAfter,
        paymentId = paymentId?.toString(),
        invoiceId = invoiceId?.toString(),
        subscriptionId = subscriptionId?.toString(),
        createdAt = createdAt ?: "",
    )

/**
 * A notification counts as read when either its notification id or its plain id is in readIds; the
 * model id prefers notificationId and falls back to id when blank.
 */
internal fun ApiV0NotificationItem.toDomain(readIds: Set<String> = emptySet()): VeldarioNotification =
    VeldarioNotification(
        id = notificationId.ifBlank { id },
        scope = scope.ifBlank { "management" },
        audience = audience.ifBlank { "user" },
        kind = kind.ifBlank { "update" },
        title = safeNotificationText(title, "اعلان هگزوگیت"),
        detail = safeNotificationText(detail, "برای جزئیات بیشتر، بخش حساب را در برنامه ببینید."),
        status = status.ifBlank { "info" },
        statusLabel = safeNotificationText(statusLabel, status.ifBlank { "اطلاعیه" }),
        severity = severity.ifBlank { "info" },
        createdAt = createdAt ?: "",
        targetType = targetType?.takeIf { it.isNotBlank() },
        targetId = targetId?.takeIf { it.isNotBlank() },
        read = readIds.contains(notificationId.ifBlank { id }) || readIds.contains(id),
        ctaLabel = stringValue(metadata, "cta_label"),
        ctaUrl = stringValue(metadata, "cta_url"),
    )

/**
 * id and adId fall back to each other, so an item carrying only one of them still gets both fields
 * filled.
 */
internal fun ApiV0AppAdItem.toDomain(): AppAd =
    AppAd(
        id = id.ifBlank { adId },
        adId = adId.ifBlank { id },
        title = safeNotificationText(title, ""),
        text = safeNotificationText(text, ""),
        imageUrl = imageUrl?.takeIf { it.isNotBlank() },
        ctaLabel = ctaLabel?.takeIf { it.isNotBlank() },
        ctaUrl = ctaUrl?.takeIf { it.isNotBlank() },
        placement = placement.ifBlank { "home_banner" },
    )

/**
 * Last activity prefers the update time, then creation, then closing; the message text is redacted
 * and capped at the support length limit.
 */
internal fun ApiV0SupportTicket.toDomain(): SupportTicket =
    SupportTicket(
        id = id.toString(),
        userId = userId.toString(),
        status = status,
        category = categoryLabel.ifBlank { category },
        priority = priority,
        lastActivityAt = updatedAt ?: createdAt ?: closedAt ?: "",
        messageText = safeSupportText(messageText, ""),
    )

/**
 * Thread messages that fail to parse or have blank text are dropped, and a negative sent count
 * becomes 0.
 */
internal fun ApiV0SupportTicketThreadResponse.toDomain(): SupportReplyResult =
    SupportReplyResult(
        ticket = ticket.toDomain(),
        messages = supportThreadMessages(thread),
        sentCount = sent.coerceAtLeast(0),
    )

/**
 * Dashboard keys are tried in pairs of alternative names; the remaining test accounts are read
 * from the dashboard or derived as limit minus count, so limit 10 and count 3 give 7, while count
 * 12 gives 0.
 */
internal fun ApiV0ResellerState.toDomain(
    userId: String,
    userTestAccountCount: Int = 0,
    userTestAccountLimit: Int = 0,
): ResellerSummary {
    // Dashboard values win over the user-level counts, and both are clamped into the range 0 to
    // Int.MAX_VALUE.
    val testCount = longValue(dashboard, "test_account_count", "test_accounts_used")?.nonNegativeInt()
        ?: userTestAccountCount.coerceAtLeast(0)
    val testLimit = longValue(dashboard, "test_account_limit", "test_accounts_limit")?.nonNegativeInt()
        ?: userTestAccountLimit.coerceAtLeast(0)
    val testRemaining = longValue(dashboard, "test_account_remaining", "test_accounts_remaining")?.nonNegativeInt()
        ?: (testLimit - testCount).coerceAtLeast(0)
    // commissionPolicy is a numeric percent turned into text such as 15%, else a policy string,
    // else the reseller status.
    return ResellerSummary(
        id = "reseller-$userId",
        userId = userId,
        status = status,
        balance = longValue(dashboard, "wallet_balance", "balance") ?: 0,
        creditLimit = longValue(dashboard, "credit_limit", "account_limit") ?: 0,
        commissionPolicy = longValue(dashboard, "commission_percent")?.let { "$it%" }
            ?: stringValue(dashboard, "commission_policy")
            ?: status,
        customerCount = (longValue(dashboard, "customer_count", "customers_count") ?: 0).nonNegativeInt(),
        activeServices = (longValue(dashboard, "active_services", "active_subscription_count") ?: 0).nonNegativeInt(),
        expiredServices = (longValue(dashboard, "expired_services", "renewal_due_count") ?: 0).nonNegativeInt(),
        paidOrders = (longValue(dashboard, "paid_orders", "paid_orders_count") ?: 0).nonNegativeInt(),
        sales = longValue(dashboard, "sales", "sales_total") ?: 0,
        commission = longValue(dashboard, "commission", "commission_total") ?: 0,
        testAccountCount = testCount,
        testAccountLimit = testLimit,
        testAccountRemaining = testRemaining,
    )
}

/**
 * Name order: nickname, then location and protocol labels joined with " - " (DE and VLESS give DE
 * - VLESS), then username, then a fixed label with the numeric id.
 */
private fun ApiV0Subscription.displayName(): String =
    nickname?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(locationLabel, protocolLabel).joinToString(" - ").takeIf { it.isNotBlank() }
        ?: username?.takeIf { it.isNotBlank() }
        ?: "سرویس #$id"

/**
 * This label feeds panelStatus only; a missing panel id does not change the SubscriptionStatus
 * enum.
 */
private fun ApiV0Subscription.statusLabel(): String =
    if (panelId == null) "panel_missing" else state.ifBlank { status }

/**
 * Joins all protocol-related labels into one lowercase string before matching, so a hint in any of
 * them is enough.
 */
private fun ApiV0Subscription.protocolFamily(): VpnProtocol =
    listOfNotNull(protocol, protocolLabel, categorySlug, categoryLabel)
        .joinToString(" ")
        .lowercase()
        .let {
            // Order matters: reality is tested before ws and cdn, so "vless reality ws" maps to
            // VlessReality; "vless ws" reaches the ws branch first and maps to VlessWsCdn; a bare
            // "vless" maps to VlessReality.
            when {
                it.contains("wireguard") -> VpnProtocol.WireGuard
                it.isShadowsocksProtocolLabel() -> VpnProtocol.Shadowsocks
                it.contains("vmess") -> VpnProtocol.Vmess
                it.contains("trojan") -> VpnProtocol.TrojanTls
                it.contains("reality") -> VpnProtocol.VlessReality
                it.contains("cdn") || it.contains("ws") || it.contains("websocket") -> VpnProtocol.VlessWsCdn
                it.contains("vless") -> VpnProtocol.VlessReality
                else -> VpnProtocol.Unknown
        }
    }

/**
 * Trims the text, redacts it, collapses runs of whitespace (so "  a\n\nb " becomes "a b") and cuts
 * it to 240 characters after redaction; text that ends up blank is replaced by the fallback.
 */
private fun safeNotificationText(value: String, fallback: String): String =
    value
        .trim()
        .let(VeldarioRedactor::redact)
        .replace("\\s+".toRegex(), " ")
        .trim()
        .take(MAX_NOTIFICATION_TEXT_LENGTH)
        .ifBlank { fallback }

/**
 * Same pipeline as the notification text, but it accepts null input and uses the 2000-character
 * limit.
 */
private fun safeSupportText(value: String?, fallback: String): String =
    (value ?: "")
        .trim()
        .let(VeldarioRedactor::redact)
        .replace("\\s+".toRegex(), " ")
        .trim()
        .take(MAX_SUPPORT_TEXT_LENGTH)
        .ifBlank { fallback }

/**
 * Reads the thread's messages from the first usable array key.
 */
private fun supportThreadMessages(thread: Map<String, JsonElement>): List<SupportThreadMessage> =
    firstJsonArray(thread, "bubbles", "events")
        .mapNotNull { it.toSupportThreadMessage() }

/**
 * Picks the first key whose value is a JSON array; a non-array value is skipped, but an empty
 * bubbles array is returned as it is and events is then never checked.
 */
private fun firstJsonArray(source: Map<String, JsonElement>, vararg keys: String): List<JsonElement> =
    keys.firstNotNullOfOrNull { key ->
        runCatching { source[key]?.jsonArray?.toList() }.getOrNull()
    }.orEmpty()

/**
 * Returns null for anything that is not an object, has no id, or has blank text after sanitizing,
 * so callers can use mapNotNull.
 */
private fun JsonElement.toSupportThreadMessage(): SupportThreadMessage? {
    val obj = runCatching { jsonObject }.getOrNull() ?: return null
    // The id may arrive as a string or a number; a number is turned into its decimal string.
    val id = stringValue(obj, "id") ?: longValue(obj, "id")?.toString() ?: return null
    val text = safeSupportText(stringValue(obj, "text", "message_text", "message"), "")
    if (text.isBlank()) return null
    return SupportThreadMessage(
        id = id,
        ticketId = stringValue(obj, "ticket_id", "ticketId") ?: longValue(obj, "ticket_id", "ticketId")?.toString().orEmpty(),
        role = stringValue(obj, "role") ?: "system",
        eventType = stringValue(obj, "event_type", "eventType").orEmpty(),
        actorId = stringValue(obj, "actor_id", "actorId") ?: longValue(obj, "actor_id", "actorId")?.toString(),
        text = text,
        createdAt = stringValue(obj, "created_at", "createdAt").orEmpty(),
    )
}

/**
 * Same ordered keyword ladder as protocolFamily, applied to a single protocol string.
 */
private fun String.toVpnProtocol(): VpnProtocol =
    lowercase().let {
        when {
            it.contains("wireguard") -> VpnProtocol.WireGuard
            it.isShadowsocksProtocolLabel() -> VpnProtocol.Shadowsocks
            it.contains("vmess") -> VpnProtocol.Vmess
            it.contains("trojan") -> VpnProtocol.TrojanTls
            it.contains("reality") -> VpnProtocol.VlessReality
            it.contains("cdn") || it.contains("ws") || it.contains("websocket") -> VpnProtocol.VlessWsCdn
            it.contains("vless") -> VpnProtocol.VlessReality
            else -> VpnProtocol.Unknown
    }
}

/**
 * Matches substrings in order, so the first listed keyword found decides; on_hold and anything
 * unrecognised count as Active.
 */
private fun toSubscriptionStatus(status: String, fallback: String): SubscriptionStatus {
    val value = status.ifBlank { fallback }.lowercase()
    return when {
        value.contains("panel_missing") -> SubscriptionStatus.PanelMissing
        value.contains("limited") -> SubscriptionStatus.Limited
        value.contains("expired") -> SubscriptionStatus.Expired
        value.contains("on_hold") -> SubscriptionStatus.Active
        value.contains("disabled") -> SubscriptionStatus.Disabled
        else -> SubscriptionStatus.Active
    }
}

private fun toInvoiceStatus(status: String): InvoiceStatus =
    when (status.lowercase()) {
        "paid", "completed", "success", "complete", "approved" -> InvoiceStatus.Paid
        "expired" -> InvoiceStatus.Expired
        "cancelled", "canceled", "void" -> InvoiceStatus.Cancelled
        else -> InvoiceStatus.Pending
    }

private fun toPaymentStatus(status: String): PaymentStatus =
    when (status.lowercase()) {
        "approved", "paid", "completed", "success", "complete" -> PaymentStatus.Approved
        "rejected", "failed", "cancelled", "canceled" -> PaymentStatus.Rejected
        "manual_review", "review", "submitted", "receipt_uploaded" -> PaymentStatus.Review
        else -> PaymentStatus.Pending
    }

/**
 * A when with no else branch must cover every status, so adding a status constant forces a health
 * mapping here.
 */
private fun healthFor(status: SubscriptionStatus): ServiceHealth =
    when (status) {
        SubscriptionStatus.Active -> ServiceHealth.Healthy
        SubscriptionStatus.Limited -> ServiceHealth.Degraded
        SubscriptionStatus.Expired,
        SubscriptionStatus.Disabled,
        SubscriptionStatus.PanelMissing,
        -> ServiceHealth.NeedsAttention
    }

/**
 * Returns the config's route metadata when present; otherwise it parses the share URI and fills in
 * defaults for anything missing.
 */
private fun toVpnRoute(
    rawConfig: String,
    protocol: VpnProtocol,
    fallbackHost: String?,
): VpnRoute {
    XrayConfig.metadataForRuntimeConfig(rawConfig)?.route?.let { return it }

    // Without route metadata, derive the route from the share URI and its query.
    val candidate = XrayConfig.firstSupportedXrayUri(rawConfig) ?: rawConfig
    // A string that is not a valid URI gives a null uri, so the host falls back and the query is
    // treated as empty.
    val uri = runCatching { URI(candidate) }.getOrNull()
    val queryParams = parseVpnConfigQueryParamsOrNull(uri?.rawQuery.orEmpty()).orEmpty()
    // The host comes from the URI, then the given fallback host, then a placeholder under the
    // reserved .invalid domain.
    val host = uri?.host ?: fallbackHost ?: "profile.veldario.invalid"
    // java.net.URI returns -1 when no port is given; the fallback is 5051 for VlessReality and 443
    // otherwise.
    val port = uri?.port?.takeIf { it > 0 } ?: if (protocol == VpnProtocol.VlessReality) 5051 else 443
    val networkType = firstVpnQueryValue(queryParams, "type")?.lowercase()
    val security = firstVpnQueryValue(queryParams, "security")?.lowercase()
    return VpnRoute(
        host = host,
        port = port,
        transport = when {
            // The network type is checked before security, so type=ws with security=reality gives
            // websocket, not tcp.
            networkType == "ws" || networkType == "websocket" -> "websocket"
            security == "reality" -> "tcp"
            protocol == VpnProtocol.TrojanTls -> "tcp"
            protocol == VpnProtocol.Vmess -> "tcp"
            protocol == VpnProtocol.Shadowsocks -> "tcp"
            protocol == VpnProtocol.WireGuard -> "wireguard"
            else -> "subscription"
        },
        sni = firstVpnQueryValue(queryParams, "sni", "servername", "host", "authority"),
        path = normalizeRoutePath(firstVpnQueryValue(queryParams, "path")),
    )
}

/**
 * A blank path becomes null, and a path without a leading slash gets one, so ws becomes /ws.
 */
private fun normalizeRoutePath(path: String?): String? {
    val value = path?.trim().orEmpty()
    if (value.isBlank()) return null
    return if (value.startsWith("/")) value else "/$value"
}

/**
 * Trims the config and keeps it only when XrayConfig finds a supported URI in it; the result is
 * either null or a non-blank, usable config.
 */
private fun supportedRuntimeConfigOrNull(rawConfig: String?): String? =
    rawConfig
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.takeIf { XrayConfig.firstSupportedXrayUri(it) != null }

/**
 * Expects lowercase input; ss must stand alone as a token, so "ss-2022" matches while "vless" does
 * not.
 */
private fun String.isShadowsocksProtocolLabel(): Boolean =
    contains("shadowsocks") ||
        contains("shadow socks") ||
        SHADOWSOCKS_TOKEN.containsMatchIn(this)

/**
 * ss must be bounded by the string's start or end or by a character that is neither a lowercase
 * letter nor a digit.
 */
private val SHADOWSOCKS_TOKEN = Regex("(^|[^a-z0-9])ss([^a-z0-9]|$)")
private const val MAX_NOTIFICATION_TEXT_LENGTH = 240
private const val MAX_SUPPORT_TEXT_LENGTH = 2000

/**
 * Accepts a JSON number or a numeric string, so both 12 and "12" give 12; the first key with a
 * parsable value wins.
 */
private fun longValue(source: Map<String, JsonElement>, vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { key ->
        source[key]?.jsonPrimitive?.longOrNull
            ?: source[key]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
    }

/**
 * Clamps into the Int range, so -3 gives 0 and 5000000000 gives Int.MAX_VALUE.
 */
private fun Long.nonNegativeInt(): Int =
    coerceIn(0, Int.MAX_VALUE.toLong()).toInt()

/**
 * Returns the first non-blank primitive content among the keys; a blank value moves on to the next
 * key.
 */
private fun stringValue(source: Map<String, JsonElement>, vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key ->
        source[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }

/**
 * Accepts a JSON boolean or the exact strings true and false; other strings are skipped, and the
 * first key with a readable value wins.
 */
private fun booleanValue(source: Map<String, JsonElement>, vararg keys: String): Boolean? =
    keys.firstNotNullOfOrNull { key ->
        source[key]?.jsonPrimitive?.booleanOrNull
            ?: source[key]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
    }
