/*
 * Decodes a service action's JSON reply; only status must be present, and the other fields default
 * to null when absent.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0ServiceActionResponse(
    @SerialName("api_version")
    val apiVersion: String? = null,
    val status: String,
    val message: String? = null,
    val subscription: ApiV0Subscription? = null,
) {
    /**
     * String fields pass through safeDebug, while subscription prints through its own toString.
     */
    override fun toString(): String {
        return "ApiV0ServiceActionResponse(" +
            "apiVersion=${safeDebug(apiVersion)}, status=${safeDebug(status)}, message=${safeDebug(message)}, subscription=$subscription" +
            ")"
    }
}
