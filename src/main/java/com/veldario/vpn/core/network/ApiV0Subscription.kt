/*
 * Holds one subscription record decoded by kotlinx.serialization from JSON whose snake_case keys
 * are mapped through SerialName. Its toString is overridden so that a logged instance never prints
 * the subscription URL, the four timestamps or the lifecycle map as raw values.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Keys without a default (id, user_id, status, state, allow_time_only_renewal, the six traffic
 * figures and is_test) must be present in the JSON, or decoding throws. Every other key may be
 * absent and then takes its default. Traffic is stored both as byte Longs and GB Doubles exactly
 * as received, with no check that they agree.
 */
@Serializable
data class ApiV0Subscription(
    val id: Long,
    @SerialName("user_id") val userId: Long,
    @SerialName("panel_id") val panelId: Long? = null,
    @SerialName("invoice_id") val invoiceId: Long? = null,
    @SerialName("product_plan_id") val productPlanId: Long? = null,
    val username: String? = null,
    val nickname: String = "",
    @SerialName("category_slug") val categorySlug: String? = null,
    @SerialName("category_label") val categoryLabel: String? = null,
    val protocol: String? = null,
    @SerialName("protocol_label") val protocolLabel: String? = null,
    @SerialName("location_key") val locationKey: String? = null,
    @SerialName("location_label") val locationLabel: String? = null,
    @SerialName("subscription_url") val subscriptionUrl: String? = null,
    val status: String,
    val state: String,
    val lifecycle: Map<String, JsonElement> = emptyMap(),
    @SerialName("allow_time_only_renewal") val allowTimeOnlyRenewal: Boolean,
    @SerialName("data_limit_bytes") val dataLimitBytes: Long,
    @SerialName("used_traffic_bytes") val usedTrafficBytes: Long,
    @SerialName("remaining_traffic_bytes") val remainingTrafficBytes: Long,
    @SerialName("data_limit_gb") val dataLimitGb: Double,
    @SerialName("used_traffic_gb") val usedTrafficGb: Double,
    @SerialName("remaining_traffic_gb") val remainingTrafficGb: Double,
    @SerialName("expire_at") val expireAt: String? = null,
    @SerialName("last_online_at") val lastOnlineAt: String? = null,
    @SerialName("is_test") val isTest: Boolean,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    // Each text field is passed through safeDebug, while subscriptionUrl and the timestamps report
    // only isPresent's result, so their contents never reach the string. The lifecycle map is left
    // out entirely, and numbers and booleans are printed as they are.
    override fun toString(): String =
        "ApiV0Subscription(id=$id, userId=$userId, panelId=$panelId, invoiceId=$invoiceId, " +
            "productPlanId=$productPlanId, username=${safeDebug(username)}, nickname=${safeDebug(nickname)}, " +
            "categorySlug=${safeDebug(categorySlug)}, categoryLabel=${safeDebug(categoryLabel)}, " +
            "protocol=${safeDebug(protocol)}, protocolLabel=${safeDebug(protocolLabel)}, " +
            "locationKey=${safeDebug(locationKey)}, locationLabel=${safeDebug(locationLabel)}, " +
            "subscriptionUrlPresent=${isPresent(subscriptionUrl)}, status=${safeDebug(status)}, " +
            "state=${safeDebug(state)}, allowTimeOnlyRenewal=$allowTimeOnlyRenewal, " +
            "dataLimitBytes=$dataLimitBytes, usedTrafficBytes=$usedTrafficBytes, " +
            "remainingTrafficBytes=$remainingTrafficBytes, dataLimitGb=$dataLimitGb, " +
            "usedTrafficGb=$usedTrafficGb, remainingTrafficGb=$remainingTrafficGb, " +
            "expireAtPresent=${isPresent(expireAt)}, lastOnlineAtPresent=${isPresent(lastOnlineAt)}, " +
            "isTest=$isTest, createdAtPresent=${isPresent(createdAt)}, " +
            "updatedAtPresent=${isPresent(updatedAt)})"
}
