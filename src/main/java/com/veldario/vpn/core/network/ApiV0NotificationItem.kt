/*
 * Maps one notification record from the JSON API into a serializable Kotlin value and gives it a
 * debug string built from helper functions instead of the raw field values.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A missing scope decodes as "management", missing created_at, target_type and target_id as null,
 * and missing metadata as an empty map; every other field is required, so decoding fails without
 * it.
 */
@Serializable
data class ApiV0NotificationItem(
    @SerialName("notification_id")
    val notificationId: String,
    val id: String,
    val scope: String = "management",
    val audience: String,
    val kind: String,
    val title: String,
    val detail: String,
    val status: String,
    @SerialName("status_label")
    val statusLabel: String,
    val severity: String,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("target_type")
    val targetType: String? = null,
    @SerialName("target_id")
    val targetId: String? = null,
    val metadata: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Both ids, createdAt and targetId appear only through isPresent, and metadata only through
     * debugKeys, so their raw values never enter this string.
     */
    override fun toString(): String =
        "ApiV0NotificationItem(" +
            "notificationIdPresent=${notificationId.isPresent()}, " +
            "idPresent=${id.isPresent()}, " +
            "scope=${scope.safeDebug()}, " +
            "audience=${audience.safeDebug()}, " +
            "kind=${kind.safeDebug()}, " +
            "title=${title.safeDebug()}, " +
            "detail=${detail.safeDebug()}, " +
            "status=${status.safeDebug()}, " +
            "statusLabel=${statusLabel.safeDebug()}, " +
            "severity=${severity.safeDebug()}, " +
            "createdAtPresent=${createdAt.isPresent()}, " +
            "targetType=${targetType.safeDebug()}, " +
            "targetIdPresent=${targetId.isPresent()}, " +
            "metadataKeys=${metadata.debugKeys()}" +
            ")"
}
