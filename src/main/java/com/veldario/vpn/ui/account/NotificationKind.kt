package com.veldario.vpn.ui.account

import com.veldario.vpn.ui.copy.Copy

/** Category of a notification, with its display label. */
enum class NotificationKind(val label: Copy) {
    Service(AccountCopy.kindService),
    Payment(AccountCopy.kindPayment),
    Support(AccountCopy.kindSupport),
    Account(AccountCopy.kindAccount),
    Invite(AccountCopy.kindInvite),
    News(AccountCopy.kindNews),
    /**
     * General is the fallback for every unrecognised or blank kind in of().
     */
    General(AccountCopy.kindGeneral);

    /**
     * Input is trimmed and lowercased before matching, so " Ticket " becomes "ticket" and maps to
     * Support, and "PROMO" maps to News.
     */
    companion object {
        /** Map a raw notification kind to a category; unknown kinds map to General. */
        fun of(kind: String): NotificationKind = when (kind.trim().lowercase().replace('-', '_')) {
            "expiring", "usage", "quota", "subscription", "vpn", "expiry", "service" -> Service
            "payment", "wallet", "ledger", "receipt", "invoice" -> Payment
            "support", "ticket" -> Support
            "account", "session", "auth", "reseller" -> Account
            "referral", "invite" -> Invite
            "broadcast", "news", "promo", "announcement", "announce" -> News
            else -> General
        }
    }
}
