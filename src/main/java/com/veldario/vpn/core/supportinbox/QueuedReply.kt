package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One outbound reply staged on this device, identified by a [clientMsgId]
 * generated on the device.
 */
@Serializable
data class QueuedReply(
    @SerialName("client_msg_id") val clientMsgId: String,
    @SerialName("thread_id") val threadId: String,
    @SerialName("text") val text: String,
    @SerialName("created_at") val createdAtMillis: Long,
    /** Send attempts so far. */
    @SerialName("attempts") val attempts: Int = 0,
    /** Wall-clock millis before which this reply is not retried. */
    @SerialName("next_at") val nextAtMillis: Long = 0L,
    /** Whether sending this reply has been given up on. */
    @SerialName("failed") val failed: Boolean = false,
) {
    // Never print the staged text: only its length is shown.
    override fun toString(): String =
        "QueuedReply(id=$clientMsgId, thread=$threadId, len=${text.length}, failed=$failed)"
}
