/*
 * Derives notification UI values: the unread count, the first unread announcement for a strip, and
 * title and detail labels. Labels hand the raw text and a fallback to uiSafeDisplayText. The title
 * fallback is branded and the detail fallback is fixed. The two-argument forms pick Persian
 * fallbacks only for the tag "fa" and English ones otherwise.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.ui.components.uiSafeDisplayText

fun notificationUnreadCount(notifications: List<VeldarioNotification>): Int =
    notifications.count { !it.read }

/**
 * Kind matching trims and ignores case, so " Announce " qualifies; the result is null when no
 * unread announcement exists.
 */
fun announcementStripNotification(notifications: List<VeldarioNotification>): VeldarioNotification? =
    notifications.firstOrNull { !it.read && it.kind.trim().equals("announce", ignoreCase = true) }

fun notificationTitleLabel(notification: VeldarioNotification): String =
    uiSafeDisplayText(notification.title, "اعلان ${AppBrand.current.nameFa}")

/**
 * Only the exact tag "fa" selects Persian, so "fa-IR" gets the English fallback.
 */
fun notificationTitleLabel(notification: VeldarioNotification, languageTag: String): String =
    if (languageTag == "fa") notificationTitleLabel(notification) else uiSafeDisplayText(notification.title, "${AppBrand.current.nameEn} notification")

fun notificationDetailLabel(notification: VeldarioNotification): String =
    uiSafeDisplayText(notification.detail, "جزئیات اعلان در دسترس نیست")

fun notificationDetailLabel(notification: VeldarioNotification, languageTag: String): String =
    if (languageTag == "fa") notificationDetailLabel(notification) else uiSafeDisplayText(notification.detail, "Notification details are not available")
