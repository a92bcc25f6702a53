package com.veldario.vpn.ui.account

import androidx.compose.runtime.Stable

/**
 * Everything a tap on this screen can do, as plain functions a caller supplies.
 *
 * The default is a no-op on every member.
 */
@Stable
class SubscriptionsActions(
    val onBack: () -> Unit = {},
    val onAdd: () -> Unit = {},

    val onRefreshAll: () -> Unit = {},
    val onRefresh: (String) -> Unit = {},
    val onRenew: (String) -> Unit = {},
    val onUse: (String) -> Unit = {},
    val onExportQr: (String) -> Unit = {},
    val onRemove: (String) -> Unit = {},
    val onRetry: () -> Unit = {},

    val onCopyLink: () -> Unit = {},
    val onSaveQr: () -> Unit = {},
    val onShareLink: () -> Unit = {},
    val onDismissQr: () -> Unit = {},
)
