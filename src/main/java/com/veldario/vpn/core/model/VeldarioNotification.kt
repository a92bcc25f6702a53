/*
 * Holds one notification as a plain serializable record, with @SerialName mapping snake_case wire
 * keys such as status_label and created_at onto camelCase properties. It has no behaviour beyond
 * serialization and a toString that leaves field content out of logs.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization's default rules, the ten properties without defaults must be present
 * when decoding, or decoding fails. Missing target, cta and read keys fall back to null or false.
 * createdAt, status and severity stay raw strings and are never parsed or checked here.
 */
@Serializable
data class VeldarioNotification(
    val id: String,
    val scope: String,
    val audience: String,
    val kind: String,
    val title: String,
    val detail: String,
    val status: String,
    @SerialName("status_label")
    val statusLabel: String,
    val severity: String,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("target_type")
    val targetType: String? = null,
    @SerialName("target_id")
    val targetId: String? = null,
    val read: Boolean = false,
    @SerialName("cta_label")
    val ctaLabel: String? = null,
    @SerialName("cta_url")
    val ctaUrl: String? = null,
) {
    // Reports only whether each field is set, never its content.
    override fun toString(): String =
        "VeldarioNotification(idPresent=${id.isNotBlank()}, scopePresent=${scope.isNotBlank()}, " +
            "audiencePresent=${audience.isNotBlank()}, kindPresent=${kind.isNotBlank()}, " +
            "titlePresent=${title.isNotBlank()}, detailPresent=${detail.isNotBlank()}, " +
            "statusPresent=${status.isNotBlank()}, statusLabelPresent=${statusLabel.isNotBlank()}, " +
            "severityPresent=${severity.isNotBlank()}, createdAtPresent=${createdAt.isNotBlank()}, " +
            "targetTypePresent=${targetType.isPresent()}, targetIdPresent=${targetId.isPresent()}, " +
            "read=$read, ctaLabelPresent=${ctaLabel.isPresent()}, ctaUrlPresent=${ctaUrl.isPresent()})"
}
