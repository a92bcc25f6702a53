/*
 * Models one support-ticket thread message for kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing actor_id key decodes as null, while every other field has no default and must be
 * present.
 */
@Serializable
data class SupportThreadMessage(
    val id: String,
    @SerialName("ticket_id") val ticketId: String,
    val role: String,
    @SerialName("event_type") val eventType: String,
    @SerialName("actor_id") val actorId: String? = null,
    val text: String,
    @SerialName("created_at") val createdAt: String
) {
    /**
     * Only the two ids pass through safeDebugIdentifier, and the other fields appear as presence
     * flags, so message text and timestamps never reach logs.
     */
    override fun toString(): String = "SupportThreadMessage(id=${safeDebugIdentifier(id)}, ticketId=${safeDebugIdentifier(ticketId)}, rolePresent=${role.isNotBlank()}, eventTypePresent=${eventType.isNotBlank()}, actorIdPresent=${actorId.isPresent()}, textPresent=${text.isNotBlank()}, createdAtPresent=${createdAt.isNotBlank()})"
}
