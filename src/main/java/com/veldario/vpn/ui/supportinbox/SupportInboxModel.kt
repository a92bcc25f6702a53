package com.veldario.vpn.ui.supportinbox

import com.veldario.vpn.core.supportinbox.InboxState
import com.veldario.vpn.core.supportinbox.QueuedReply
import com.veldario.vpn.core.supportinbox.StoredMessage
import com.veldario.vpn.core.supportinbox.StoredThread
import com.veldario.vpn.core.supportinbox.ThreadStatus
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.help.ThreadAuthor
import com.veldario.vpn.ui.help.ThreadDelivery
import com.veldario.vpn.ui.help.ThreadMessage
import com.veldario.vpn.ui.help.TicketStatus

/** The stored threads as inbox rows, most recently active first. */
fun inboxRows(state: InboxState, nowMillis: Long): List<InboxRow> =
    state.threads.sortedByDescending { it.updatedAtMillis }.map { thread ->
        InboxRow(
            id = thread.id,
            title = thread.ticketRef?.let { SupportInboxCopy.reportTitle.with("ref" to HxFormat.ltr(it)) }
                ?: SupportInboxCopy.reportTitleNoRef,
            status = ticketStatusOf(thread.threadStatus),
            // The newest message's first non-blank line.
            snippet = thread.messages.lastOrNull()?.text?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim(),
            ageMillis = (nowMillis - thread.updatedAtMillis).coerceAtLeast(0L),
            unread = thread.unread,
        )
    }

/** An open thread waits on support, an answered one has support's reply, a closed one takes none. */
fun ticketStatusOf(status: ThreadStatus): TicketStatus = when (status) {
    ThreadStatus.Open -> TicketStatus.WaitingSupport
    ThreadStatus.Answered -> TicketStatus.Replied
    ThreadStatus.Closed -> TicketStatus.Closed
}

/**
 * The thread's messages as chat bubbles, followed by this thread's replies still in the outbox:
 * pending while they wait, failed once given up on.
 */
fun chatMessages(thread: StoredThread, outbox: List<QueuedReply>, nowMillis: Long): List<ThreadMessage> =
    thread.messages.map { message ->
        ThreadMessage(
            id = message.id,
            author = when (message.from) {
                StoredMessage.FROM_SUPPORT -> ThreadAuthor.Support
                StoredMessage.FROM_ME -> ThreadAuthor.You
                else -> ThreadAuthor.Automatic
            },
            text = message.text.trim(),
            ageMillis = message.atMillis?.let { (nowMillis - it).coerceAtLeast(0L) },
        )
    } + outbox.filter { it.threadId == thread.id }.map { queued ->
        ThreadMessage(
            id = queued.clientMsgId,
            author = ThreadAuthor.You,
            text = queued.text,
            ageMillis = (nowMillis - queued.createdAtMillis).coerceAtLeast(0L),
            delivery = if (queued.failed) ThreadDelivery.Failed else ThreadDelivery.Pending,
        )
    }
