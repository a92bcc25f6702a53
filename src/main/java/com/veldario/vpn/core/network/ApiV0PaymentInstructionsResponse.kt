/*
 * Deserialized payment-instructions reply that combines an API version with a payment and card;
 * toString passes only the version through safeDebug.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0PaymentInstructionsResponse(
    @SerialName("api_version")
    val apiVersion: String,
    val payment: ApiV0Payment,
    val card: ApiV0PaymentCard
) {
    override fun toString(): String {
        return "ApiV0PaymentInstructionsResponse(apiVersion=${safeDebug(apiVersion)}, payment=$payment, card=$card)"
    }
}
