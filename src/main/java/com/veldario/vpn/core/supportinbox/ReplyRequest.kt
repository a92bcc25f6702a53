package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a user reply to a support thread.
 *
 * `toString()` leaves out the install id, the key and the message text, and
 * only reports the text length, so logging the request does not expose the
 * user's message.
 */
@Serializable
data class ReplyRequest(
    @SerialName("install_id") val installId: String,
    @SerialName("thread_id") val threadId: String,
    @SerialName("key") val key: String,
    @SerialName("client_msg_id") val clientMsgId: String,
    @SerialName("text") val text: String,
) {
    /**
     * Overrides the generated data-class toString only; serialization still sends every field, and
     * thread and client ids remain to match logged requests.
     */
    override fun toString(): String =
        "ReplyRequest(thread=$threadId, client=$clientMsgId, len=${text.length})"
}
