/*
 * Sends a ticket reply and writes the outcome into caller-owned Compose state: the status, the
 * thread and a cleared draft on success, or a failure flag otherwise.
 */
package com.veldario.vpn.ui.help

import androidx.compose.runtime.MutableState
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

/**
 * Deliver one conversation reply; fold the returned ticket state back into the thread.
 */
internal suspend fun sendTicketReply(
    vm: VeldarioAppViewModel,
    ticketId: String,
    text: String,
    status: MutableState<TicketStatus>,
    messages: MutableState<List<ThreadMessage>>,
    reply: MutableState<String>,
    replyFailed: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    attemptCatching { replyToTicket(vm, ticketId, text) }
        .onSuccess { r ->
            status.value = TicketStatus.of(r.ticket.status)
            // An empty message list keeps the current thread instead of clearing it.
            if (r.messages.isNotEmpty()) {
                messages.value = threadMessages(r.messages, System.currentTimeMillis())
            }
            reply.value = ""
            vm.reload()
        }
        .onFailure { replyFailed.value = true }
    // Cleared after either outcome handler runs.
    sending.value = false
}
