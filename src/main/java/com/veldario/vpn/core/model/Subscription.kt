/*
 * Models one subscription row that kotlinx.serialization decodes from JSON whose keys are
 * snake_case, with SerialName mapping each key to a camelCase property. Keys without a default
 * must be present in the payload, while the nullable and defaulted fields tolerate absent keys.
 * The toString override keeps the data class's generated equals, hashCode and copy unchanged.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the fields from id through health, except lastOnlineAt, is missing,
 * because those have no defaults. Nothing here checks that trafficUsedBytes stays at or below
 * trafficLimitBytes. toString prints the byte counts and enums as they are, reduces route to a
 * presence flag and leaves categoryLabel out entirely.
 */
@Serializable
data class Subscription(
    val id: String,
    @SerialName("user_id")
    val userId: String,
    @SerialName("plan_id")
    val planId: String,
    val name: String,
    val status: SubscriptionStatus,
    @SerialName("panel_status")
    val panelStatus: String,
    @SerialName("subscription_url_present")
    val subscriptionUrlPresent: Boolean,
    @SerialName("expires_at")
    val expiresAt: String,
    @SerialName("traffic_limit_bytes")
    val trafficLimitBytes: Long,
    @SerialName("traffic_used_bytes")
    val trafficUsedBytes: Long,
    @SerialName("last_online_at")
    val lastOnlineAt: String? = null,
    val region: String,
    val protocol: VpnProtocol,
    val health: ServiceHealth,
    val route: VpnRoute? = null,
    // Defaults keep payloads without these keys decodable.
    @SerialName("category_id") val categoryId: String = "uncategorized",
    @SerialName("category_label") val categoryLabel: String = "Uncategorized",
    @SerialName("category_explicit") val categoryExplicit: Boolean = false,
    @SerialName("is_cdn") val isCdn: Boolean = false,
    // The panel account this row belongs to; null when the payload omits it.
    @SerialName("account_name") val accountName: String? = null
) {
    // Logs only redacted identifiers and presence flags, never the raw values.
    override fun toString(): String =
        "Subscription(id=${safeDebugIdentifier(id)}, userId=${safeDebugIdentifier(userId)}, " +
            "planId=${safeDebugIdentifier(planId)}, namePresent=${name.isNotBlank()}, status=$status, " +
            "panelStatusPresent=${panelStatus.isNotBlank()}, subscriptionUrlPresent=$subscriptionUrlPresent, " +
            "expiresAtPresent=${expiresAt.isNotBlank()}, trafficLimitBytes=$trafficLimitBytes, " +
            "trafficUsedBytes=$trafficUsedBytes, lastOnlineAtPresent=${isPresent(lastOnlineAt)}, " +
            "regionPresent=${region.isNotBlank()}, protocol=$protocol, health=$health, " +
            "categoryIdPresent=${categoryId.isNotBlank()}, categoryExplicit=$categoryExplicit, " +
            "isCdn=$isCdn, accountNamePresent=${!accountName.isNullOrBlank()}, routePresent=${route != null})"
}
