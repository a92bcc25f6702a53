/*
 * Groups the account UI's callbacks into one holder that can be passed down as a single argument;
 * each callback defaults to a no-op, so callers set only the ones they handle.
 */
package com.veldario.vpn.ui.account

import androidx.compose.runtime.Stable

@Stable
class AccountActions(
    val onRenew: (String) -> Unit = {},
    val onAddSubscription: () -> Unit = {},
    val onOpenSubscriptions: () -> Unit = {},
    val onOpenSettings: () -> Unit = {},
    val onOpenHelp: () -> Unit = {},
    val onOpenAbout: () -> Unit = {},
    val onOpenWallet: () -> Unit = {},
    val onOpenStore: () -> Unit = {},
    val onOpenGift: () -> Unit = {},
    val onOpenInvite: () -> Unit = {},
    val onOpenNotifications: () -> Unit = {},
    val onUpdate: () -> Unit = {},
    val onSignOut: () -> Unit = {},
    val onSignIn: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onResellerRenewals: () -> Unit = {},
    val onResellerTestPackage: () -> Unit = {},
)
