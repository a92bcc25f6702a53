package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response to the mobile session email-link request.
 *
 * `accepted` is the server's acknowledgement of the request. The DTO does not
 * carry any session, token or email data.
 */
@Serializable
data class ApiV0MobileSessionEmailLinkResponse(
    @SerialName("api_version") val apiVersion: String? = null,
    val accepted: Boolean,
) {
    /**
     * apiVersion is printed through safeDebug() instead of the generated toString; accepted has no
     * default, so decoding requires it.
     */
    override fun toString(): String =
        "ApiV0MobileSessionEmailLinkResponse(apiVersion=${apiVersion.safeDebug()}, accepted=$accepted)"
}
