/*
 * Serializable JSON body for a support ticket reply, where category defaults to null and toString
 * passes both fields through safeDebug.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketReplyRequest(
    val message: String,
    val category: String? = null,
) {
    override fun toString(): String =
        "SupportTicketReplyRequest(message=" + safeDebug(message) +
            ", category=" + safeDebug(category) + ")"
}
