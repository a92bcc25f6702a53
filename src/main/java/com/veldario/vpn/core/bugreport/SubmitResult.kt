package com.veldario.vpn.core.bugreport

/** Result of submitting a bug report. */
sealed interface SubmitResult {
    /** Delivered; may carry a ticket reference and bot link. */
    data class Sent(
        val id: String,
        val ticketRef: String?,
        val botLink: String?,
        val threadId: String? = null,
    ) : SubmitResult

    /** Not delivered now; kept in the queue. */
    data class Queued(val id: String, val rateLimited: Boolean) : SubmitResult

    /** Rejected with the given [code]. */
    data class Failed(val code: Int) : SubmitResult
}
