package com.veldario.vpn.ui.account

/** Test tags for the notifications screen. */
object NotificationsTags {

    /**
     * Tests match these strings, so renaming one breaks its test lookups.
     */
    const val MarkAllRead = "notifications_mark_all"

    const val ClearAll = "notifications_clear_all"

    /**
     * Holds for every row's clear control, unlike the per-id tags.
     */
    const val Clear = "notification_clear"

    const val SectionNew = "notifications_section_new"

    const val SectionEarlier = "notifications_section_earlier"

    const val Loading = "notifications_loading"

    const val Cta = "notification_cta"

    const val Renew = "notification_renew"

    const val Subscriptions = "notification_subscriptions"

    const val Body = "notification_body"

    /** Tag for the row of notification [id]. */
    fun row(id: String) = "notifications_row_$id"

    /** Tag for the unread marker of notification [id]. */
    fun unread(id: String) = "notifications_unread_$id"

}
