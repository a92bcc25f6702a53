/*
 * Holds one notification's read state, decoded from JSON keys notification_id and read_at, with
 * toString printing presence checks and safeDebug output instead of raw ID and timestamp.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because readAt defaults to null, JSON lacking read_at still decodes.
 */
@Serializable
data class ApiV0NotificationReadState(
    @SerialName("notification_id")
    val notificationId: String,
    val scope: String,
    @SerialName("read_at")
    val readAt: String? = null,
) {
    override fun toString(): String =
        "ApiV0NotificationReadState(" +
            "notificationIdPresent=${isPresent(notificationId)}, " +
            "scope=${safeDebug(scope)}, " +
            "readAtPresent=${isPresent(readAt)})"
}
