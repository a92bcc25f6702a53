/*
 * Models a decoded JSON reply that wraps one support ticket together with its api_version.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0SupportTicketResponse(
    @SerialName("api_version") val apiVersion: String,
    val ticket: ApiV0SupportTicket,
) {
    /**
     * apiVersion is printed through safeDebug rather than as raw text.
     */
    override fun toString(): String = "ApiV0SupportTicketResponse(apiVersion=${safeDebug(apiVersion)}, ticket=$ticket)"
}
