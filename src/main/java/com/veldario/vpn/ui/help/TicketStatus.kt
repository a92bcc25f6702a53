package com.veldario.vpn.ui.help

import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone
import java.util.Locale

/**
 * How far along a ticket is, in the user's terms rather than their queue's.
 *
 * Several raw API values collapse into one status. An unknown `raw` is [Open].
 */
enum class TicketStatus(val label: Copy, val tone: HxTone) {
    Open(HelpCopy.statusOpen, HxTone.Working),

    /** `in_progress` and `pending` both. */
    InReview(HelpCopy.statusReview, HxTone.Working),

    /** Support has answered (`waiting_user`). */
    Replied(HelpCopy.statusReplied, HxTone.Verified),

    /** The ticket is waiting on support (`waiting_admin`). */
    WaitingSupport(HelpCopy.statusWaitingSupport, HxTone.Idle),

    /** Closed, resolved or cancelled; no further replies are accepted. */
    Closed(HelpCopy.statusClosed, HxTone.Idle),
    ;

    /**
     * Every status but Closed takes a reply.
     */
    val acceptsReply: Boolean
        get() = this != Closed

    companion object {
        /**
         * Input is normalised first, so " In-Progress " becomes `in_progress` and gives InReview.
         * Locale.US keeps the lowercasing independent of the device language. Unmatched input,
         * even blank, falls to Open.
         */
        fun of(raw: String): TicketStatus = when (raw.trim().lowercase(Locale.US).replace('-', '_')) {
            "in_progress", "pending" -> InReview
            "waiting_admin" -> WaitingSupport
            "waiting_user" -> Replied
            "resolved", "closed", "canceled", "cancelled" -> Closed
            else -> Open
        }
    }
}
