/*
 * Groups six callbacks, each defaulting to a no-op, so callers supply only those they handle.
 */
package com.veldario.vpn.ui.account

import androidx.compose.runtime.Stable

@Stable
class NotificationDetailActions(
    val onBack: () -> Unit = {},
    val onMarkRead: () -> Unit = {},
    val onClear: () -> Unit = {},
    val onOpenLink: (String) -> Unit = {},
    val onRenew: (String) -> Unit = {},
    val onOpenSubscriptions: () -> Unit = {},
)
