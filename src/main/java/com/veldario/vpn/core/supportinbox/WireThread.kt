package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One thread of an inbox answer, as the server sends it. [gone] marks a thread deleted
 * server-side; every other field is optional, so a bare `{"id": …, "gone": true}` decodes.
 */
@Serializable
data class WireThread(
    @SerialName("id") val id: String,
    @SerialName("gone") val gone: Boolean = false,
    @SerialName("ticket_ref") val ticketRef: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("status") val status: String? = null,
    @SerialName("can_reply") val canReply: Boolean = true,
    @SerialName("messages") val messages: List<WireMessage> = emptyList(),
) {
    override fun toString(): String = "WireThread(id=$id, gone=$gone, status=$status, messages=${messages.size})"
}

/**
 * One message of a [WireThread] or a reply answer. [from] is `me` or `support`; [at] is an
 * ISO-8601 instant.
 */
@Serializable
data class WireMessage(
    @SerialName("id") val id: String = "",
    @SerialName("from") val from: String = "",
    @SerialName("text") val text: String = "",
    @SerialName("at") val at: String? = null,
    @SerialName("via") val via: String? = null,
) {
    override fun toString(): String = "WireMessage(id=$id, from=$from, len=${text.length})"
}
