package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy

/**
 * **The ticket screen's whole world, one value.**
 *
 * Immutable, so an unchanged state does not trigger a recomposition.
 */
@Immutable
data class TicketUiState(
    val ticketId: String,
    /** The Topic the ticket was opened under — `null` when it is not known. */
    val topic: Copy? = null,
    /** The ticket's status — `null` while it is not yet known. */
    val status: TicketStatus? = null,
    val load: TicketLoad = TicketLoad.Loading,
    /** The conversation. */
    val messages: List<ThreadMessage> = emptyList(),
    /** The composer's buffer. */
    val reply: String = "",
    /** The reply is not safe to send. */
    val replyUnsafe: Boolean = false,
    /** A send is in flight. */
    val sending: Boolean = false,
    /** The last send attempt failed. */
    val replyFailed: Boolean = false,
    /**
     * Whether a reply is allowed. `null` falls back to the [status]; an unknown status
     * allows replying.
     */
    val replyAllowed: Boolean? = null,
    /** A note shown under the conversation. */
    val footnote: String? = null,
    /** The note explaining why a reply was blocked. */
    val replyBlockedNote: String? = null,
    /** Analytics tag for the mounted screen. */
    val screenTag: String = "screen_ticket",
) {
    /** May this ticket take a reply? */
    val acceptsReply: Boolean
        get() = load == TicketLoad.Loaded && (replyAllowed ?: (status == null || status.acceptsReply))

    /** Whether the send button is enabled. */
    val canSend: Boolean
        get() = acceptsReply && reply.isNotBlank() && !replyUnsafe && !sending
}
