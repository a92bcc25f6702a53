/*
 * Models a support ticket decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * properties. Its toString passes text fields through safeDebug and reports timestamps only
 * through isPresent.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be absent from the JSON; id, userId, category, categoryLabel,
 * status and priority have no default, so decoding fails when any is missing.
 */
@Serializable
data class ApiV0SupportTicket(
    val id: Long,
    @SerialName("user_id") val userId: Long,
    val category: String,
    @SerialName("category_label") val categoryLabel: String,
    @SerialName("feedback_reward_amount") val feedbackRewardAmount: Long? = null,
    val status: String,
    val priority: String,
    @SerialName("message_text") val messageText: String? = null,
    @SerialName("assigned_admin_id") val assignedAdminId: Long? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
) {
    /**
     * Replaces the generated data-class toString, so any new property must be added here by hand
     * to appear.
     */
    override fun toString(): String {
        // Numbers print as they are, while the timestamp values never appear in the string.
        return "ApiV0SupportTicket(" +
            "id=$id, " +
            "userId=$userId, " +
            "category=${safeDebug(category)}, " +
            "categoryLabel=${safeDebug(categoryLabel)}, " +
            "feedbackRewardAmount=$feedbackRewardAmount, " +
            "status=${safeDebug(status)}, " +
            "priority=${safeDebug(priority)}, " +
            "messageText=${safeDebug(messageText)}, " +
            "assignedAdminId=$assignedAdminId, " +
            "createdAtPresent=${isPresent(createdAt)}, " +
            "updatedAtPresent=${isPresent(updatedAt)}, " +
            "closedAtPresent=${isPresent(closedAt)}" +
            ")"
    }
}
