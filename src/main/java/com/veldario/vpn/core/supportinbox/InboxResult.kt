package com.veldario.vpn.core.supportinbox

/** Result of one inbox poll. */
sealed interface InboxResult {

    /** Successful poll with the fetched [threads] and an optional [pollAfterS] delay hint. */
    data class Ok(
        val pollAfterS: Long?,
        val threads: List<WireThread>,
    ) : InboxResult

    /** Rate limited; wait [retryAfterS] seconds before polling again. */
    data class RateLimited(val retryAfterS: Long) : InboxResult

    /** Retryable failure identified by [code]. */
    data class RetryLater(val code: String) : InboxResult
}
