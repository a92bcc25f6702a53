package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Details of a claimed gift subscription.
 *
 * All fields are optional and default to null.
 */
@Serializable
data class GiftClaimInfo(
    @SerialName("subscription_url")
    val subscriptionUrl: String? = null,

    @SerialName("created_at")
    val createdAt: String? = null,

    @SerialName("expires_at")
    val expiresAt: String? = null,

    @SerialName("data_limit_bytes")
    val dataLimitBytes: Long? = null,

    @SerialName("used_bytes")
    val usedBytes: Long? = null,

    @SerialName("status")
    val status: String? = null
) {
    // Reports only whether a subscription URL is present, not the URL itself.
    override fun toString(): String =
        "GiftClaimInfo(urlPresent=" + (subscriptionUrl != null) + ", status=" + status + ")"
}
