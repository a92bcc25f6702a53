/*
 * Models a decoded JSON reply with a ticket, an optional thread of raw JSON values keyed by
 * string, and a sent count that defaults to 0.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiV0SupportTicketThreadResponse(
    @SerialName("api_version") val apiVersion: String,
    val ticket: ApiV0SupportTicket,
    val thread: Map<String, JsonElement> = emptyMap(),
    val sent: Int = 0,
) {
    /**
     * Only debugKeys(thread) is printed, not the thread map itself.
     */
    override fun toString(): String =
        "ApiV0SupportTicketThreadResponse(apiVersion=${safeDebug(apiVersion)}, ticket=$ticket, threadKeys=${debugKeys(thread)}, sent=$sent)"
}
