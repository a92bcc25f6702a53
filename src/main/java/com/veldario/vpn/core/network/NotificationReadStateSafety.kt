/*
 * Cleans ids for a read-state request, and throws IllegalArgumentException if any trimmed,
 * non-blank id is unsafe.
 */
package com.veldario.vpn.core.network

fun normalizeNotificationReadStateIds(notificationIds: List<String>): List<String> {
    // Trimming before distinct merges " a" and "a" into one id.
    return notificationIds
        .map { notificationId -> notificationId.trim() }
        .filter { notificationId -> notificationId.isNotBlank() }
        .onEach { notificationId ->
            require(NotificationIdShape.isSafe(notificationId)) {
                "notification id is invalid"
            }
        }
        .distinct()
}
