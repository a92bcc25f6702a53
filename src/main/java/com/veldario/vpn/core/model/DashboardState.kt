/*
 * Holds one dashboard snapshot as a serializable value: user, billing, wallet, support, referral,
 * notification and ad data. The two group maps are @Transient, so kotlinx.serialization skips them
 * and decoding leaves them empty.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class DashboardState(
    val user: VeldarioUser,
    val subscriptions: List<Subscription>,
    val invoices: List<Invoice>,
    val payments: List<Payment>,
    val wallet: List<WalletEntry>,
    val tickets: List<SupportTicket>,
    val referral: ReferralSummary,
    val notifications: List<VeldarioNotification> = emptyList(),
    val ads: List<AppAd> = emptyList(),
    @Transient val subscriptionGroupKeys: Map<String, String> = emptyMap(),
    @Transient val subscriptionGroupNames: Map<String, String> = emptyMap(),
) {
    /**
     * Prints only list sizes and fixed presence flags, so logging a state shows no user or item
     * contents; the flags are literal true because user and referral are non-null.
     */
    override fun toString(): String =
        "DashboardState(" +
            "userPresent=true, " +
            "subscriptionsCount=${subscriptions.size}, " +
            "invoicesCount=${invoices.size}, " +
            "paymentsCount=${payments.size}, " +
            "walletCount=${wallet.size}, " +
            "ticketsCount=${tickets.size}, " +
            "referralPresent=true, " +
            "notificationsCount=${notifications.size}, " +
            "adsCount=${ads.size})"
}
