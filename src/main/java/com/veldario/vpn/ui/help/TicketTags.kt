/*
 * Constant tag strings plus two builders that suffix a message id, giving each message and its
 * delivery marker its own tag.
 */
package com.veldario.vpn.ui.help

/**
 * Test tags for the ticket screen.
 */
object TicketTags {
    const val Header = "ticket_header"
    const val Loading = "ticket_loading"
    const val Thread = "ticket_thread"
    const val Reply = "ticket_reply"
    const val Send = "ticket_send"
    const val ReplyFailed = "ticket_reply_failed"
    const val Closed = "ticket_closed"
    const val NewMessage = "ticket_new_message"
    const val Footnote = "ticket_footnote"

    /**
     * Id "7" yields "ticket_message_7"; equal ids share a tag.
     */
    fun message(id: String) = "ticket_message_$id"
    fun delivery(id: String) = "ticket_delivery_$id"
}
