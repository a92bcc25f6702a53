/*
 * Decoded notifications payload: a missing items field becomes an empty list, while the other
 * three fields must be present.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0NotificationsResponse(
    @SerialName("api_version") val apiVersion: String,
    val scope: String,
    val items: List<ApiV0NotificationItem> = emptyList(),
    val limit: Int,
) {
    /**
     * Includes only the item count, never the items.
     */
    override fun toString(): String = "ApiV0NotificationsResponse(apiVersion=${apiVersion.safeDebug()}, scope=${scope.safeDebug()}, itemsCount=${items.size}, limit=$limit)"
}
