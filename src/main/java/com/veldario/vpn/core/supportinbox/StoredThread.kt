package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A serializable snapshot of one support thread. Keys are written in snake_case. When updated_at
 * is missing, updatedAtMillis falls back to createdAtMillis. Status is stored as its raw wire
 * string.
 */
@Serializable
data class StoredThread(
    val id: String,
    val key: String,
    @SerialName("ticket_ref") val ticketRef: String? = null,
    val category: String? = null,
    @SerialName("created_at") val createdAtMillis: Long,
    @SerialName("updated_at") val updatedAtMillis: Long = createdAtMillis,
    val status: String = ThreadStatus.Open.wire,
    @SerialName("can_reply") val canReply: Boolean = true,
    val messages: List<StoredMessage> = emptyList(),
    /** Ids of messages marked read. */
    @SerialName("read") val readIds: Set<String> = emptySet(),
    @SerialName("notified") val notifiedIds: Set<String> = emptySet(),
    val synced: Boolean = false,
) {
    /**
     * Parses the status string again on every access; nothing is cached.
     */
    val threadStatus: ThreadStatus get() = ThreadStatus.of(status)
    /** Ids of support messages not in [readIds]. */
    val unreadIds: List<String>
        get() = messages.filter { it.fromSupport && it.id !in readIds }.map { it.id }
    /**
     * Rebuilds the whole unreadIds list on each call. Only support messages count, so a thread
     * holding only the user's own messages is never unread.
     */
    val unread: Boolean get() = unreadIds.isNotEmpty()

    /** Message text is left out; only the message count is shown. */
    override fun toString(): String = "StoredThread(id=$id, ref=$ticketRef, status=$status, messages=${messages.size})"
}
