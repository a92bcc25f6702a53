/*
 * Decides whether the current user may connect, load or export a config, renew, upload a receipt
 * or import a service, and builds the localized messages explaining refusals. Account-level checks
 * (blocked user, offline import user) are combined with subscription-level checks (URL present,
 * status), and each combined predicate is rebuilt from the smaller ones. The pending-item helpers
 * re-find a remembered subscription, payment or profile by id in the current list and re-run the
 * matching predicate, so a stale in-memory copy cannot authorize an action.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.VeldarioUser
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.isSupportedServiceImportReference
import com.veldario.vpn.core.vpn.XrayConfig
import com.veldario.vpn.ui.components.uiSafeDisplayText

/**
 * Passes exactly when serviceActionBlockReason returns null; canLoadVpnConfig applies the
 * identical test.
 */
internal fun canStartVpn(subscription: Subscription): Boolean {
    return serviceActionBlockReason(subscription) == null
}

internal fun canLoadVpnConfig(subscription: Subscription): Boolean {
    return serviceActionBlockReason(subscription) == null
}

internal fun serviceActionBlockReason(subscription: Subscription): String? {
    // The URL check runs before the status check, so an Active subscription with no URL is still
    // refused, with the URL message rather than a status one.
    if (!subscription.subscriptionUrlPresent) {
        return "لینک اتصال این اشتراک در دسترس نیست."
    }
    // The when has no else branch, so each new SubscriptionStatus value needs its own branch here
    // and in the overload below.
    return when (subscription.status) {
        SubscriptionStatus.Active,
        SubscriptionStatus.Limited -> null
        SubscriptionStatus.Disabled -> "این اشتراک غیرفعال است."
        SubscriptionStatus.Expired -> "این اشتراک تمام شده است؛ برای اتصال، تمدیدش کنید."
        SubscriptionStatus.PanelMissing -> "این اشتراک روی سرور پیدا نشد؛ به پشتیبانی پیام بدهید."
    }
}

internal fun serviceActionBlockReason(subscription: Subscription, languageTag: String): String? {
    // The "fa" tag reuses the overload above so the Persian texts exist once; every other tag,
    // including an empty one, gets English.
    if (languageTag == "fa") {
        return serviceActionBlockReason(subscription)
    }
    if (!subscription.subscriptionUrlPresent) {
        return "Config is not available for this service."
    }
    return when (subscription.status) {
        SubscriptionStatus.Active,
        SubscriptionStatus.Limited -> null
        SubscriptionStatus.Disabled -> "This service is disabled."
        SubscriptionStatus.Expired -> "This service has expired. Renew it before connecting."
        SubscriptionStatus.PanelMissing -> "Panel status needs review."
    }
}

internal fun accountActionBlockReason(user: VeldarioUser): String? {
    return if (user.blocked) {
        "حساب شما غیرفعال است؛ برای اتصال، تمدید یا تغییر اشتراک به پشتیبانی پیام بدهید."
    } else {
        null
    }
}

internal fun accountActionBlockReason(user: VeldarioUser, languageTag: String): String? {
    return if (user.blocked) {
        languageAwareText(
            languageTag,
            "حساب شما غیرفعال است؛ برای اتصال، تمدید یا تغییر اشتراک به پشتیبانی پیام بدهید.",
            "Your account is disabled. Contact support before connecting, renewing, or changing service."
        )
    } else {
        null
    }
}

// The offline import flow runs under a fixed placeholder user id.
internal fun isOfflineImportMode(user: VeldarioUser): Boolean {
    // Compares the id exactly, without trimming, unlike isManualSubscription.
    return user.id == "manual-user"
}

internal fun isManualSubscription(subscription: Subscription): Boolean {
    // Leading whitespace is ignored, so an id of " manual-7" counts as manual.
    return subscription.id.trim().startsWith("manual-")
}

internal fun canStartVpnForAccount(user: VeldarioUser, subscription: Subscription): Boolean {
    return accountActionBlockReason(user) == null &&
        canStartVpn(subscription)
}

internal fun pendingVpnStartSubscriptionForAccount(
    user: VeldarioUser,
    subscriptions: List<Subscription>,
    pendingSubscription: Subscription?
): Subscription? {
    val pending = pendingSubscription ?: return null
    // A fresh lookup by id makes the current status decide: a pending copy saved as Active whose
    // list entry is now Expired yields null, as does an id no longer in the list.
    val currentSubscription = subscriptions.firstOrNull { it.id == pending.id } ?: return null
    return currentSubscription.takeIf { canStartVpnForAccount(user, it) }
}

internal fun canLoadVpnConfigForAccount(user: VeldarioUser, subscription: Subscription): Boolean {
    return accountActionBlockReason(user) == null &&
        canLoadVpnConfig(subscription)
}

/**
 * Renewal also requires a non-blank id and is refused in offline import mode or for manual
 * subscriptions, even when the account is not blocked.
 */
internal fun canRenewForAccount(user: VeldarioUser, subscription: Subscription): Boolean {
    return accountActionBlockReason(user) == null &&
        !isOfflineImportMode(user) &&
        !isManualSubscription(subscription) &&
        subscription.id.isNotBlank()
}

internal fun canUploadReceiptForAccount(user: VeldarioUser, payment: Payment): Boolean {
    return accountActionBlockReason(user) == null &&
        !isOfflineImportMode(user) &&
        canUploadReceipt(payment)
}

internal fun canManageServiceLifecycleForAccount(user: VeldarioUser): Boolean {
    return accountActionBlockReason(user) == null
}

/**
 * Both the account gate and the link-format check must pass; the link is not checked for a blocked
 * account.
 */
internal fun canImportServiceForAccount(user: VeldarioUser, link: String): Boolean {
    return canManageServiceLifecycleForAccount(user) &&
        isSupportedServiceImportReference(link)
}

internal fun pendingReceiptPaymentForAccount(
    user: VeldarioUser,
    payments: List<Payment>,
    pendingPaymentId: String?
): Payment? {
    val paymentId = pendingPaymentId ?: return null
    val payment = payments.firstOrNull { it.id == paymentId } ?: return null
    // Same re-lookup rule as for subscriptions: a missing id or a payment that now fails
    // canUploadReceiptForAccount gives null.
    return payment.takeIf { canUploadReceiptForAccount(user, it) }
}

internal fun paymentInstructionsPaymentForAccount(
    user: VeldarioUser,
    payments: List<Payment>,
    paymentId: String?
): Payment? {
    val id = paymentId ?: return null
    val payment = payments.firstOrNull { it.id == id } ?: return null
    return payment.takeIf { canUploadReceiptForAccount(user, it) }
}

internal fun paymentInstructionsForAccount(
    accountBlockReason: String?,
    instructions: PaymentInstructions?
): PaymentInstructions? {
    // Only whether a reason exists matters; any non-null reason hides the instructions whatever
    // they contain.
    return instructions.takeIf { accountBlockReason == null }
}

internal fun paymentInstructionsForCurrentAccountAction(
    user: VeldarioUser,
    payments: List<Payment>,
    instructions: PaymentInstructions?
): PaymentInstructions? {
    val currentInstructions = instructions ?: return null
    // Instructions whose payment has left the list are dropped even if the account could otherwise
    // upload.
    val currentPayment = payments.firstOrNull { it.id == currentInstructions.payment.id }
        ?: return null
    return currentInstructions.takeIf { canUploadReceiptForAccount(user, currentPayment) }
}

internal fun vpnProfileForAccount(
    accountBlockReason: String?,
    profile: VpnProfile?
): VpnProfile? {
    return profile.takeIf { accountBlockReason == null }
}

internal fun vpnProfileForCurrentAccountAction(
    user: VeldarioUser,
    subscriptions: List<Subscription>,
    profile: VpnProfile?
): VpnProfile? {
    val currentProfile = profile ?: return null
    val currentSubscription = subscriptions
        .firstOrNull { it.id == currentProfile.subscriptionId }
        ?: return null
    // The profile is tied back to its subscription through subscriptionId, so it disappears once
    // that subscription is removed or blocked.
    return currentProfile.takeIf { canLoadVpnConfigForAccount(user, currentSubscription) }
}

internal fun externalConfigUri(profile: VpnProfile): String? {
    // Returns exactly what configExportPayload returns.
    return configExportPayload(profile)
}

internal fun configExportPayload(profile: VpnProfile): String? {
    // A null or blank rawConfig gives null without calling XrayConfig; otherwise the result is
    // whatever firstSupportedXrayUri returns, which may itself be null.
    return profile.rawConfig
        ?.takeIf { it.isNotBlank() }
        ?.let(XrayConfig::firstSupportedXrayUri)
}

internal fun configShareSubject(profile: VpnProfile): String {
    // Passes the profile label to uiSafeDisplayText along with the English brand name.
    return uiSafeDisplayText(profile.label, AppBrand.current.nameEn)
}
