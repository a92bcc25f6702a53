/*
 * Checks how inboxRows turns stored threads into inbox rows, and how chatMessages merges a
 * thread's messages with its queued replies. Each test builds its input by hand and checks one
 * field per assertion, so a failure names the field that changed.
 */
package com.veldario.vpn.ui.supportinbox

import com.veldario.vpn.core.supportinbox.InboxState
import com.veldario.vpn.core.supportinbox.QueuedReply
import com.veldario.vpn.core.supportinbox.StoredMessage
import com.veldario.vpn.core.supportinbox.StoredThread
import com.veldario.vpn.ui.help.ThreadAuthor
import com.veldario.vpn.ui.help.ThreadDelivery
import com.veldario.vpn.ui.help.TicketStatus
import kotlin.test.Test
import kotlin.test.assertEquals

class SupportInboxModelTest {
    private fun thread(id: String, status: String, updated: Long, vararg messages: StoredMessage, ref: String? = null) =
        StoredThread(id = id, key = "k", ticketRef = ref, createdAtMillis = 0L, updatedAtMillis = updated, status = status, messages = messages.toList())

    @Test
    fun rowsAreNewestFirstWithTheirStatusAndUnreadMark() {
        val answered = thread("a", "answered", 2_000L, StoredMessage("m1", StoredMessage.FROM_SUPPORT, "We fixed it\nmore"), ref = "R-7")
        val open = thread("b", "open", 5_000L)
        // The padded, capitalised status must still give Closed, so status matching has to trim
        // and ignore case.
        val closed = thread("c", " Closed ", 1_000L)
        val rows = inboxRows(InboxState(threads = listOf(answered, open, closed)), nowMillis = 6_000L)

        // The order b, a, c follows updatedAtMillis 5_000, 2_000 and 1_000, newest first, not the
        // input order.
        assertEquals(listOf("b", "a", "c"), rows.map { it.id })
        assertEquals(listOf(TicketStatus.WaitingSupport, TicketStatus.Replied, TicketStatus.Closed), rows.map { it.status })
        assertEquals(listOf(false, true, false), rows.map { it.unread })
        assertEquals("We fixed it", rows[1].snippet)
        // Age is nowMillis minus the update time, 6_000 - 2_000 = 4_000, and the snippet stops at
        // the first line break.
        assertEquals(4_000L, rows[1].ageMillis)
        assertEquals(SupportInboxCopy.reportTitleNoRef, rows[0].title)
        assertEquals(true, rows[1].title.en.contains("R-7"))
    }

    @Test
    fun queuedRepliesOfTheThreadFollowItsMessagesAsPendingOrFailed() {
        val t = thread("a", "open", 0L, StoredMessage("m1", StoredMessage.FROM_ME, " hi ", atMillis = 1_000L), StoredMessage("m2", StoredMessage.FROM_SUPPORT, "hello"))
        val outbox = listOf(
            QueuedReply("q1", "a", "still there?", createdAtMillis = 3_000L),
            QueuedReply("q2", "other", "elsewhere", createdAtMillis = 3_000L),
            QueuedReply("q3", "a", "given up", createdAtMillis = 2_000L, failed = true),
        )
        val chat = chatMessages(t, outbox, nowMillis = 4_000L)

        // q2 belongs to another thread and is dropped. q1 stays ahead of the older q3, so queued
        // replies keep their outbox order.
        assertEquals(listOf("m1", "m2", "q1", "q3"), chat.map { it.id })
        assertEquals(listOf(ThreadAuthor.You, ThreadAuthor.Support, ThreadAuthor.You, ThreadAuthor.You), chat.map { it.author })
        assertEquals(listOf(ThreadDelivery.Sent, ThreadDelivery.Sent, ThreadDelivery.Pending, ThreadDelivery.Failed), chat.map { it.delivery })
        assertEquals("hi", chat[0].text)
        // Ages count from nowMillis 4_000: m1 at 1_000 gives 3_000, and q1 and q3 give 1_000 and
        // 2_000. m2 has no atMillis, so its age is null.
        assertEquals(listOf(3_000L, null, 1_000L, 2_000L), chat.map { it.ageMillis })
    }
}
