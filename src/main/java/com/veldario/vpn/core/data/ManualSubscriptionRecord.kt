package com.veldario.vpn.core.data

import kotlinx.serialization.Serializable

/**
 * Every field except profileMaterial and label has a default, so stored data that lacks a field
 * still decodes, with empty strings, zero and false standing for "not set".
 */
@Serializable
data class ManualSubscriptionRecord(
    val profileMaterial: String,
    val label: String,
    val subscriptionId: String = "",
    val disabled: Boolean = false,
    val expiresAt: String = "",
    val trafficLimitBytes: Long = 0L,
    val trafficUsedBytes: Long = 0L,
    val sourceUrl: String = "",
    val announcementId: String = "",
    val announcementTitle: String = "",
    val announcementDetail: String = "",
    val announcementSupportUrl: String = "",
    val announcementRead: Boolean = false,
    val groupSignature: String = "",
    val groupName: String = "",
    val accountName: String = "",
    val categoryId: String = "",
    val categoryLabel: String = "",
    val categoryExplicit: Boolean = false,
    val isCdn: Boolean = false,
    val ended: String = "",
    val signedSource: Boolean = false,
    val rowTag: String = "",
)

/** The stored usage figures, or null when the record carries none. */
internal fun ManualSubscriptionRecord.toManualSubscriptionUsage(): ManualSubscriptionUsage? {
    /**
     * Returns null only when all three figures are unset; for example, a blank expiresAt with
     * limit 0 and used 500 still yields usage, and negative counts count as unset.
     */
    if (expiresAt.isBlank() && trafficLimitBytes <= 0L && trafficUsedBytes <= 0L) return null
    /**
     * profileTitle is always null because the record has no field to fill it from.
     */
    return ManualSubscriptionUsage(
        expiresAt = expiresAt,
        trafficLimitBytes = trafficLimitBytes,
        trafficUsedBytes = trafficUsedBytes,
        profileTitle = null,
    )
}

/** The stored announcement, or null when the record carries none. */
internal fun ManualSubscriptionRecord.toManualSubscriptionAnnouncement(): ManualSubscriptionAnnouncement? {
    // Only the id decides presence: a blank id drops any stored title or detail, while a set id
    // with an empty title still yields an announcement.
    if (announcementId.isBlank()) return null
    return ManualSubscriptionAnnouncement(
        id = announcementId,
        title = announcementTitle,
        detail = announcementDetail,
        supportUrl = announcementSupportUrl,
        read = announcementRead,
    )
}
