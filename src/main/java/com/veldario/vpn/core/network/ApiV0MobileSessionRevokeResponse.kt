/*
 * Holds the server's reply to a mobile session revoke request, decoded from JSON fields
 * api_version and revoked.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0MobileSessionRevokeResponse(
    @SerialName("api_version") val apiVersion: String? = null,
    val revoked: Boolean,
) {
    /**
     * Prints apiVersion through safeDebug, matching the email-link response.
     */
    override fun toString(): String =
        "ApiV0MobileSessionRevokeResponse(apiVersion=${apiVersion.safeDebug()}, revoked=$revoked)"
}
