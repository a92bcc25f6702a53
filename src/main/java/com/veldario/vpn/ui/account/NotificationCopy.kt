/*
 * Notification-clearing labels, each a Copy pairing Persian with English text.
 */
package com.veldario.vpn.ui.account

import com.veldario.vpn.ui.copy.Copy

object NotificationCopy {
    val clearAll = Copy("پاک کردن همه", "Clear all")
    val clearOne = Copy("پاک کردن این اعلان", "Clear this notification")
    /**
     * Chosen when a clear removed more than one notification.
     */
    val clearedAll = Copy("همه\u0654 اعلان\u200cها پاک شدند", "All notifications cleared")
    val clearedOne = Copy("اعلان پاک شد", "Notification cleared")
}
