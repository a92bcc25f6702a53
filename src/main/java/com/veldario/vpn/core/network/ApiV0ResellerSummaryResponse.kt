/*
 * Wraps reseller state with the API version, which is read from the JSON key api_version.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0ResellerSummaryResponse(
    @SerialName("api_version")
    val apiVersion: String,
    val reseller: ApiV0ResellerState,
) {
    /**
     * The nested reseller prints through its own overridden toString.
     */
    override fun toString(): String =
        "ApiV0ResellerSummaryResponse(apiVersion=${safeDebug(apiVersion)}, reseller=$reseller)"
}
