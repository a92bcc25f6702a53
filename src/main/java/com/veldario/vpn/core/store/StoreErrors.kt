/*
 * Gathers the store's error codes as compile-time string constants, each a lowercase snake_case
 * value that can be matched against a received code string.
 */
package com.veldario.vpn.core.store

/**
 * Machine-readable error codes returned by the store.
 */
object StoreErrors {
    /**
     * Being const, each value is inlined where it is used and can serve as a when-branch label.
     */
    const val DEVICE_USED = "device_used"
    const val ACCOUNT_USED = "account_used"
    const val INSTALL_USED = "install_used"
    const val CAP_REACHED = "cap_reached"
    const val RATE_LIMITED = "rate_limited"
    const val DISABLED = "disabled"
    const val NEEDS_LINK = "needs_link"
    const val INSUFFICIENT_WALLET = "insufficient_wallet"
    const val ACCOUNT_TOO_NEW = "account_too_new"
    const val ORDER_IN_PROGRESS = "order_in_progress"
    const val ORDER_KEY_CONFLICT = "order_key_conflict"
    const val SUBSCRIPTION_NOT_FOUND = "subscription_not_found"
    const val PROVISIONING_PENDING = "provisioning_pending"
}
