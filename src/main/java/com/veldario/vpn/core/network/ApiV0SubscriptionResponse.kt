/*
 * Decodes a subscription reply; both keys are required, since neither has a default.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0SubscriptionResponse(
    @SerialName("api_version")
    val apiVersion: String,
    val subscription: ApiV0Subscription,
) {
    /**
     * apiVersion goes through safeDebug; subscription prints through its own toString.
     */
    override fun toString(): String =
        "ApiV0SubscriptionResponse(apiVersion=${safeDebug(apiVersion)}, subscription=$subscription)"
}
