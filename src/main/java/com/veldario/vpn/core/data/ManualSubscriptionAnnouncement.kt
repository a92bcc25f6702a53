package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.VeldarioNotification

/**
 * A notice delivered with a manual subscription, keyed by the panel's [id]; [read] tells whether the
 * user has already seen it.
 */
data class ManualSubscriptionAnnouncement(
    val id: String,
    val title: String,
    val detail: String,
    val supportUrl: String,
    val read: Boolean = false,
)

/** Shown in the notification list like a panel notice; the support link becomes its action. */
internal fun ManualSubscriptionAnnouncement.toNotification(): VeldarioNotification =
    VeldarioNotification(
        id = id,
        scope = "subscription",
        audience = "user",
        kind = "announcement",
        title = title,
        detail = detail,
        status = "info",
        statusLabel = title,
        severity = "info",
        createdAt = "",
        read = read,
        ctaUrl = supportUrl.takeIf { it.isNotBlank() },
    )
