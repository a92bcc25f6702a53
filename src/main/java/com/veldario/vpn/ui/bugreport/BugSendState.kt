package com.veldario.vpn.ui.bugreport

import androidx.compose.runtime.Immutable

/** Where the send path is. */
@Immutable
sealed interface BugSendState {
    /** Not sent yet. */
    data object Idle : BugSendState

    /** In flight. */
    data object Sending : BugSendState

    /** Delivered on this attempt. */
    data class Sent(val ticketRef: String?, val botLink: String?, val threadId: String? = null) : BugSendState

    /** Held back for a later send; [rateLimited] when a rate limit caused it. */
    data class Queued(val rateLimited: Boolean) : BugSendState

    /** The send failed. */
    data object Failed : BugSendState
}
