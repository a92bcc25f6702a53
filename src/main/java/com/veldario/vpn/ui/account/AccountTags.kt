/*
 * Gathers the constant strings that tests use to find account-area elements by tag. Every value is
 * distinct and all but one share the account_ prefix, so changing a value means changing the test
 * that looks it up.
 */
package com.veldario.vpn.ui.account

/** Semantic test tags for the account tabs. */
object AccountTags {
    const val Identity = "account_identity"
    /**
     * The only value with a dialog_ prefix instead of account_.
     */
    const val RemoveInUseDialog = "dialog_remove_in_use"
    const val SignIn = "account_sign_in"
    const val ServiceCard = "account_service_card"
    const val ServiceRing = "account_service_ring"
    const val Verdict = "account_verdict"
    const val Waiting = "account_renewal_waiting"
    const val Renew = "account_renew"
    const val AddSubscription = "account_add_subscription"
    const val HaveAccount = "account_have_account"
    const val Subscriptions = "account_subscriptions"
    const val Settings = "account_settings"
    const val Help = "account_help"
    const val About = "account_about"
    const val Wallet = "account_wallet"
    const val Store = "account_store"
    const val Gift = "account_gift"
    const val Invite = "account_invite"
    const val Notifications = "account_notifications"
    const val Update = "account_update"
    const val UpdateAction = "account_update_action"
    const val SignOut = "account_sign_out"
    const val Reseller = "account_reseller"
    const val ResellerRenewals = "account_reseller_renewals"
    /**
     * Its value ends in _test rather than spelling out the constant's full name.
     */
    const val ResellerTestPackage = "account_reseller_test"
    const val Offline = "account_offline"
    const val Blocked = "account_blocked"
    const val Loading = "account_loading"
    const val Retry = "account_retry"
}
