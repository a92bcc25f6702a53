/*
 * Deserialized payment reply with the same shape minus the card; toString wraps only the version
 * in safeDebug.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0PaymentResponse(
    @SerialName("api_version")
    val apiVersion: String,
    val payment: ApiV0Payment
) {
    override fun toString(): String {
        return "ApiV0PaymentResponse(apiVersion=${safeDebug(apiVersion)}, payment=$payment)"
    }
}
