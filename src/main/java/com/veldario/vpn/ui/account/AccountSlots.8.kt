package com.veldario.vpn.ui.account

import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.renew.RenewUiState
import com.veldario.vpn.ui.renew.RenewalStage
import com.veldario.vpn.ui.renew.renewalCompanion
import com.veldario.vpn.ui.screens.notificationDetailLabel
import com.veldario.vpn.ui.screens.notificationTitleLabel
import com.veldario.vpn.ui.screens.safeReferralInviteLink
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import java.time.Instant
import java.time.OffsetDateTime

fun commissionPolicyLabel(raw: String?, language: AppLanguage): String {
    val safe = uiSafeDisplayText(raw, "")
    if (safe.isBlank()) {
        return if (language == AppLanguage.Fa) "نامشخص" else "Unknown"
    }
    val code = safe.lowercase()
    // Separators collapse, so "a__b" splits into two words, not three.
    val words = code.split('_', '-', ' ').filter(String::isNotBlank).map { word ->
        COMMISSION_POLICY_WORDS[word]
    }
    // Only translate when every word of the policy code is known; otherwise show it as-is.
    if (words.isEmpty() || words.any { it == null }) return safe
    val separator = if (language == AppLanguage.Fa) "، " else ", "
    val label = words.filterNotNull().joinToString(separator) { it.resolve(language) }
    return label.replaceFirstChar { character -> character.uppercase() }
}

fun VeldarioAppViewModel.renewUiState(
    language: AppLanguage = this@renewUiState.language,
): RenewUiState {
    val cards = subscriptionCards()
    val selected = renewSubscriptionId ?: selectedProfile?.subscriptionId
    val companion = renewalCompanion
    return RenewUiState(
        services = cards.map { card -> card.namedService(language) },
        selectedId = cardFor(cards, selected)?.id ?: selected,
        walletEnabled = walletReceiptEnabled,
        waitingShimmer = uiState == null && dashboardError == null,
        watchingId = cards.firstOrNull { it.renewalWaiting }?.id?.takeIf {
            // A waiting card is reported only while the companion stage is NotYet or Watching.
            companion.stage == RenewalStage.NotYet || companion.stage == RenewalStage.Watching
        },
        offline = !deviceOnline,
        vpnActive = vpnStatus.phase == VpnConnectionPhase.Connected,
    )
}

fun VeldarioAppViewModel.inviteUiState(
    language: AppLanguage = this@inviteUiState.language,
): InviteUiState {
    val referral = uiState?.referral
    val referralLink = referral?.inviteLink
    val inviteLink = referralLink?.let { safeReferralInviteLink(it) }
    return InviteUiState(
        link = inviteLink,
        invited = referral?.successfulReferrals?.coerceAtLeast(0) ?: 0,
        pendingLabel = AccountCopy.Toman.with(
            "amount" to (referral?.pendingRewards ?: 0L).coerceAtLeast(0L),
        ).resolve(language),
        sessionAvailable = repository.hasMobileSession(),
    )
}

fun VeldarioAppViewModel.notificationItems(
    language: AppLanguage = this@notificationItems.language,
): List<NotificationItem> {
    val locale = language.tag
    val now = System.currentTimeMillis()
    val subscriptions = uiState?.subscriptions.orEmpty()
    return uiState?.notifications.orEmpty().map { notification ->
        val kind = NotificationKind.of(notification.kind)
        // The age is clamped to zero, so a creation time ahead of the device clock reads as just
        // now rather than a negative duration.
        val ago = createdMillis(notification)?.let { created ->
            (now - created).coerceAtLeast(0L)
        }
        val targetSubscription = notification.targetId
            ?.takeIf {
                // A subscription is linked only when the lowercased target type is a subscription
                // target and the id matches a loaded subscription.
                notification.targetType?.lowercase()
                    .let { target -> target in SUBSCRIPTION_TARGETS }
            }
            ?.let { id ->
                subscriptions.firstOrNull { it.id == id }
            }
        NotificationItem(
            id = notification.id,
            title = notificationTitleLabel(notification, locale),
            body = notificationDetailLabel(notification, locale),
            timing = HxFormat.join(
                listOfNotNull(
                    kind.label.resolve(language),
                    ago?.let { HxFormat.relative(it, language) },
                ),
                language,
            ),
            read = notification.read,
            ctaLabel = notification.ctaLabel
                ?.let { uiSafeDisplayText(it, "") }
                ?.takeIf(String::isNotBlank),
            ctaUrl = notification.ctaUrl
                ?.trim()
                ?.takeIf { it.startsWith("https://") || it.startsWith("tg://") },
            kind = kind,
            tone = severityTone(notification.severity),
            targetSubscriptionId = targetSubscription?.id,
            needsRenewal = targetSubscription?.let { subscription ->
                ServiceSummary.from(subscription, now).needsRenewal
            } == true,
            relativeTime = ago?.let { HxFormat.relative(it, language) },
        )
    }
}

private fun createdMillis(n: VeldarioNotification): Long? {
    // A blank timestamp yields null, and so does one neither parser accepts; the timing line then
    // shows only the kind label and relativeTime stays null.
    val created = n.createdAt.trim().takeIf(String::isNotEmpty) ?: return null
    // Instant.parse is tried first, and OffsetDateTime.parse is the fallback for strings with an
    // explicit offset instead of a trailing Z.
    return runCatching { Instant.parse(created).toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(created).toInstant().toEpochMilli() }.getOrNull()
}
