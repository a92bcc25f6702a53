package com.veldario.vpn.ui.account

import androidx.compose.runtime.Stable

/** Callbacks for notification actions. */
@Stable
class NotificationsActions(
    val onBack: () -> Unit = {},
    val onOpen: (String) -> Unit = {},
    val onMarkAllRead: () -> Unit = {},
    val onClearAll: () -> Unit = {},
)
