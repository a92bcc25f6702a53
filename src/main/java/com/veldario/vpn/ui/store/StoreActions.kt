package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable

/**
 * The store's user-action callbacks, grouped into one stable holder.
 * Default-constructed ⇒ all no-ops.
 */
@Stable
class StoreActions(
    val onBack: () -> Unit = {},
    val onPlan: (String) -> Unit = {},
    val onCategory: (String) -> Unit = {},
    val onContinue: () -> Unit = {},
    val onMethod: (String) -> Unit = {},
    val onBuy: () -> Unit = {},
    val onLink: () -> Unit = {},
    val onReopenBot: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onBuyInBot: () -> Unit = {},
)
