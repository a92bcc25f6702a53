package com.veldario.vpn.core.bugreport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response body of a bug report submission:
 * `{ok, ticket_ref, bot_link, linked, duplicate, thread_id}`.
 * Every field is optional and falls back to its default when absent.
 */
@Serializable
data class BugReportReceipt(
    val ok: Boolean = false,
    @SerialName("ticket_ref") val ticketRef: String? = null,
    @SerialName("bot_link") val botLink: String? = null,
    val linked: Boolean = false,
    val duplicate: Boolean = false,
    /** Support thread id, or null when the server did not return one. */
    @SerialName("thread_id") val threadId: String? = null,
)
