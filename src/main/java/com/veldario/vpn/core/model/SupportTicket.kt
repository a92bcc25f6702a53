/*
 * Holds one support ticket decoded with kotlinx.serialization, mapping snake_case keys to
 * properties; messageText defaults to empty, so input without message_text still decodes.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportTicket(
    val id: String,
    @SerialName("user_id") val userId: String,
    val status: String,
    val category: String,
    val priority: String,
    @SerialName("last_activity_at") val lastActivityAt: String,
    @SerialName("message_text") val messageText: String = "",
) {
    /**
     * Prints only whether each text field is non-blank, keeping status, category, priority,
     * timestamp and message out of the output; ids pass through safeDebugIdentifier instead.
     */
    override fun toString(): String {
        return "SupportTicket(" +
            "id=${safeDebugIdentifier(id)}, " +
            "userId=${safeDebugIdentifier(userId)}, " +
            "statusPresent=${status.isNotBlank()}, " +
            "categoryPresent=${category.isNotBlank()}, " +
            "priorityPresent=${priority.isNotBlank()}, " +
            "lastActivityAtPresent=${lastActivityAt.isNotBlank()}, " +
            "messageTextPresent=${messageText.isNotBlank()})"
    }
}
