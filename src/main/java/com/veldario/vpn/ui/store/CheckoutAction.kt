package com.veldario.vpn.ui.store

/**
 * What the checkout action bar may offer next.
 *
 * `None` means the store offers no next step; the surface withholds the action.
 */
enum class CheckoutAction {
    Pay,
    LinkAndPay,
    ReopenBot,
    /**
     * Checkout.enabled is always false for this, whatever busy is.
     */
    None,
}
