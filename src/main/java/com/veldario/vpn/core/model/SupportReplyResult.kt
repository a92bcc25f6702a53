/*
 * Serializable reply outcome; absent messages decode as an empty list and absent sent_count as 0.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportReplyResult(
    val ticket: SupportTicket,
    val messages: List<SupportThreadMessage> = emptyList(),
    @SerialName("sent_count")
    val sentCount: Int = 0
) {
    /**
     * Prints counts only; ticketPresent is always true because ticket is non-null.
     */
    override fun toString(): String =
        "SupportReplyResult(ticketPresent=true, messagesCount=${messages.size}, sentCount=$sentCount)"
}
