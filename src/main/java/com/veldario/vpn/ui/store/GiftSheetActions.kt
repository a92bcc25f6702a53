package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable

/** The sheet's callbacks, handed up as plain lambdas. Defaults do nothing. */
@Stable
class GiftSheetActions(
    val onDismiss: () -> Unit = {},
    val onClaim: () -> Unit = {},
    val onReopenBot: () -> Unit = {},
    val onConnect: () -> Unit = {},
    val onSeePlans: () -> Unit = {},
)
