/*
 * Serializable JSON body for creating a support ticket. SerialName maps four properties to
 * snake_case keys, while note keeps its own name.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketCreateRequest(
    @SerialName("subscription_id") val subscriptionId: String,
    @SerialName("city_or_operator") val cityOrOperator: String,
    @SerialName("client_app") val clientApp: String,
    @SerialName("error_type") val errorType: String,
    val note: String,
) {
    /**
     * Replaces the generated data class toString, which would print raw field values, by passing
     * each field through safeDebug.
     */
    override fun toString(): String =
        "SupportTicketCreateRequest(subscriptionId=" + safeDebug(subscriptionId) +
            ", cityOrOperator=" + safeDebug(cityOrOperator) +
            ", clientApp=" + safeDebug(clientApp) +
            ", errorType=" + safeDebug(errorType) +
            ", note=" + safeDebug(note) + ")"
}
