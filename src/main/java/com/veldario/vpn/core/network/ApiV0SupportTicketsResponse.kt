/*
 * Holds a decoded support-tickets reply: an API version plus a ticket list that defaults to empty
 * when the field is missing.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0SupportTicketsResponse(
    @SerialName("api_version")
    val apiVersion: String,
    val tickets: List<ApiV0SupportTicket> = emptyList(),
) {
    override fun toString(): String {
        // Only the ticket count is printed, never the tickets themselves, and apiVersion goes
        // through safeDebug first.
        return "ApiV0SupportTicketsResponse(apiVersion=${safeDebug(apiVersion)}, ticketsCount=${tickets.size})"
    }
}
