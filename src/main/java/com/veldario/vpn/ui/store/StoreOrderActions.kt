package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable

/**
 * Order-screen callbacks, bundled into one @Stable holder; each defaults to a no-op.
 */
@Stable
class StoreOrderActions(
    val onBack: () -> Unit = {},
    val onCopyCard: () -> Unit = {},
    val onCopyAmount: () -> Unit = {},
    val onSendReceipt: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onConnect: () -> Unit = {},
    val onAddAgain: () -> Unit = {},
    val onNewOrder: () -> Unit = {},
    val onOpenBot: () -> Unit = {},
)
