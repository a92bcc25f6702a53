package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable

/** Everything the checkout action bar needs. */
@Immutable
data class Checkout(
    val action: CheckoutAction,
    val method: String,
    val walletShort: Long?,
    val walletOffered: Boolean,
    val cardOffered: Boolean,
    val busy: Boolean,
) {
    /** True when there is a next step and nothing is in flight. */
    val enabled: Boolean get() = action != CheckoutAction.None && !busy
}
