package com.veldario.vpn.ui.help

import androidx.compose.runtime.Stable

/**
 * Intents for the ticket screen. Every default is a no-op.
 *
 * [onReply] carries the drafted text; [onRetryMessage] carries the id of a
 * message to send again.
 */
@Stable
class TicketActions(
    val onBack: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onReply: (String) -> Unit = {},
    val onSend: () -> Unit = {},
    val onNewMessage: () -> Unit = {},
    val onRetryMessage: (String) -> Unit = {},
)
