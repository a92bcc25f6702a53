/*
 * Holds the decoded subscriptions response; api_version must be present in the JSON, while a
 * missing subscriptions array decodes as an empty list.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0SubscriptionsResponse(
    @SerialName("api_version")
    val apiVersion: String,
    val subscriptions: List<ApiV0Subscription> = emptyList(),
) {
    /**
     * Prints only the subscription count, never the subscriptions themselves, and passes the
     * version through safeDebug.
     */
    override fun toString(): String {
        return "ApiV0SubscriptionsResponse(" +
            "apiVersion=${safeDebug(apiVersion)}, " +
            "subscriptionsCount=${subscriptions.size}" +
            ")"
    }
}
