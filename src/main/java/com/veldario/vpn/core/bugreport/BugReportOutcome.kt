package com.veldario.vpn.core.bugreport

/**
 * Outcome of a submitted bug report:
 *
 *  - [Delivered]: the report was accepted; a ticket ref, bot link and thread id
 *    may or may not be present.
 *  - [Retry]: the submission should be retried later.
 *  - [Rejected]: terminal rejection.
 */
sealed interface BugReportOutcome {
    /**
     * Every field is nullable, so a delivered report may carry no ticket ref, bot link or thread
     * id, and callers must handle each one being missing.
     */
    data class Delivered(
        val ticketRef: String?,
        val botLink: String?,
        /** Support thread id for this report, or null when none was returned. */
        val threadId: String? = null,
    ) : BugReportOutcome

    /**
     * Retry later. [afterMillis] is an optional delay before the next attempt;
     * [rateLimited] marks a retry caused by rate limiting.
     */
    data class Retry(
        val afterMillis: Long? = null,
        val rateLimited: Boolean = false,
    ) : BugReportOutcome

    /** Terminal rejection. [code] is the status code. */
    data class Rejected(val code: Int) : BugReportOutcome
}
