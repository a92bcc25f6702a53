package com.veldario.vpn.core.data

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
