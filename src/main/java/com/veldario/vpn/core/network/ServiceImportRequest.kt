/*
 * Serializable import request whose URL and consent properties map to snake_case JSON keys, while
 * nickname may be omitted and defaults to null.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceImportRequest(
    @SerialName("subscription_url")
    val subscriptionUrl: String,
    val nickname: String? = null,
    @SerialName("transfer_consent")
    val transferConsent: Boolean
) {
    /**
     * Passes the subscription URL through isPresent and the nickname through safeDebug.
     */
    override fun toString(): String =
        "ServiceImportRequest(" +
            "subscriptionUrlPresent=${isPresent(subscriptionUrl)}, " +
            "nickname=${nickname.safeDebug()}, " +
            "transferConsent=$transferConsent)"
}
