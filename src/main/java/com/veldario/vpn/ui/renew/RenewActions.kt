/*
 * Groups the renew UI's callbacks into one object; each defaults to an empty lambda, so callers
 * set only those they need.
 */
package com.veldario.vpn.ui.renew

import androidx.compose.runtime.Stable

/**
 * All properties are vals, so the same instance can be treated as unchanged between
 * recompositions.
 */
@Stable
class RenewActions(
    val onBack: () -> Unit = {},
    val onSelect: (String) -> Unit = {},
    val onRenewInTelegram: (String) -> Unit = {},
    val onRenewOnWebsite: (String) -> Unit = {},
    val onCheckRenewal: (String) -> Unit = {},
    val onPayInApp: (String) -> Unit = {},
    val onAddSubscription: () -> Unit = {},
)
