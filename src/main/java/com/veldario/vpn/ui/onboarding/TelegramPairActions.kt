/*
 * Bundles the pairing card's button callbacks; each defaults to a no-op, so callers supply only
 * the ones they handle.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable

@Stable
class TelegramPairActions(
    val onStart: () -> Unit = {},
    val onOpenTelegram: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onAddLink: () -> Unit = {},
    val onConnect: () -> Unit = {},
    val onCopyCommand: (String) -> Unit = {},
)
