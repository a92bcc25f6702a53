/*
 * Builds the localized text shown for a reseller's test-account quota, paid-order count and
 * status, and exposes fixed web addresses for renewal, privacy, terms and account data pages. Each
 * overload that takes a language tag passes the call to its Persian-only twin when the tag is
 * exactly "fa" and otherwise builds English text, so status keys and wording must be kept in step
 * across both branches.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.core.model.ResellerSummary
import com.veldario.vpn.ui.components.uiSafeDisplayText

/**
 * A remaining value of zero or below, including a negative one, shows the used-up quota text
 * instead of a count; count 3, limit 3, remaining 0 gives the exhausted form.
 */
internal fun resellerTestPackageLabel(count: Int, limit: Int, remaining: Int): String {
    val remainingLabel = if (remaining > 0) {
        "باقی‌مانده ${remaining.toPersianDigits()}"
    } else {
        "سهمیه تمام شده"
    }
    return "اکانت تست: ${count.toPersianDigits()} از ${limit.toPersianDigits()} - $remainingLabel"
}

/**
 * Only the exact tag "fa" selects Persian, so a tag such as "fa-IR" or "FA" falls through to
 * English.
 */
internal fun resellerTestPackageLabel(count: Int, limit: Int, remaining: Int, languageTag: String): String {
    if (languageTag == "fa") return resellerTestPackageLabel(count, limit, remaining)
    val remainingLabel = if (remaining > 0) "$remaining remaining" else "quota used"
    return "Test accounts: $count of $limit - $remainingLabel"
}

internal fun resellerPaidOrdersLabel(paidOrders: Int): String {
    return "سفارش‌های پرداخت‌شده: ${paidOrders.toPersianDigits()}"
}

internal fun resellerPaidOrdersLabel(paidOrders: Int, languageTag: String): String {
    if (languageTag == "fa") return resellerPaidOrdersLabel(paidOrders)
    return "Paid orders: $paidOrders"
}

internal fun resellerStatusLabel(reseller: ResellerSummary): String {
    return "وضعیت: ${resellerStatusDisplayLabel(reseller.status)}"
}

internal fun resellerStatusLabel(reseller: ResellerSummary, languageTag: String): String {
    if (languageTag == "fa") return resellerStatusLabel(reseller)
    return "Status: ${resellerStatusDisplayLabel(reseller.status, languageTag)}"
}

/**
 * The key is trimmed, lowercased and has hyphens turned into underscores before matching, so "
 * Pending-Review " maps to the pending label. Unmatched values go to uiSafeDisplayText with the
 * original status, not the normalized key.
 */
internal fun resellerStatusDisplayLabel(status: String): String {
    return when (status.trim().lowercase().replace('-', '_')) {
        "active", "enabled", "approved" -> "فعال"
        "paused", "suspended" -> "متوقف"
        "pending", "requested", "pending_review", "review" -> "در انتظار بررسی"
        "blocked", "rejected", "disabled", "inactive" -> "غیرفعال"
        else -> uiSafeDisplayText(status, "نامشخص")
    }
}

/**
 * Adding a key here but not in the Persian version makes that status fall back to
 * uiSafeDisplayText in Persian only.
 */
internal fun resellerStatusDisplayLabel(status: String, languageTag: String): String {
    if (languageTag == "fa") return resellerStatusDisplayLabel(status)
    return when (status.trim().lowercase().replace('-', '_')) {
        "active", "enabled", "approved" -> "Active"
        "paused", "suspended" -> "Paused"
        "pending", "requested", "pending_review", "review" -> "Pending review"
        "blocked", "rejected", "disabled", "inactive" -> "Inactive"
        else -> uiSafeDisplayText(status, "Unknown")
    }
}

/**
 * The address constants are private, so callers reach them only through these accessors.
 */
internal fun resellerCustomerRenewalUri(): String = RESELLER_CUSTOMER_RENEWAL_URI

internal fun privacyPolicyUri(): String = VELDARIO_PRIVACY_POLICY_URI

internal fun termsOfServiceUri(): String = VELDARIO_TERMS_OF_SERVICE_URI

internal fun accountDataManagementUri(): String = VELDARIO_ACCOUNT_DATA_MANAGEMENT_URI

private const val RESELLER_CUSTOMER_RENEWAL_URI = "https://app.sample-vpn.example/management?role=reseller"

private const val VELDARIO_PRIVACY_POLICY_URI = "https://app.sample-vpn.example/privacy"

private const val VELDARIO_TERMS_OF_SERVICE_URI = "https://app.sample-vpn.example/terms"

private const val VELDARIO_ACCOUNT_DATA_MANAGEMENT_URI = "https://app.sample-vpn.example/management"
