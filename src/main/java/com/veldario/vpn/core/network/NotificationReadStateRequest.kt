/*
 * Serializable body that marks notification ids read or unread under a scope, which defaults to
 * management.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationReadStateRequest(
    val scope: String = "management",
    @SerialName("notification_ids") val notificationIds: List<String>,
    val read: Boolean = true
) {
    /**
     * Prints only the id count, not the ids.
     */
    override fun toString(): String =
        "NotificationReadStateRequest(scope=${scope.safeDebug()}, notificationIdsCount=${notificationIds.size}, read=$read)"
}
