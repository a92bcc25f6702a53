package com.veldario.vpn.core.supportinbox

/**
 * Outcome of sending one support reply. The sender maps each send to one of these instead of throwing.
 */
sealed interface ReplyResult {
    /** Accepted: carries the confirmed, stored message. */
    data class Ok(val message: WireMessage) : ReplyResult

    /** The device or thread is no longer known: the reply cannot be delivered. */
    data object Gone : ReplyResult

    /** The thread does not accept a reply right now. */
    data object CannotReply : ReplyResult

    /** The reply text was rejected. */
    data object BadText : ReplyResult

    /** Rate limited; [retryAfterS] is the advised wait in seconds. */
    data class RateLimited(val retryAfterS: Long) : ReplyResult

    /** A temporary failure identified by [code]: keep the reply and try again later. */
    data class RetryLater(val code: String) : ReplyResult
}
