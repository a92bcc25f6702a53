package com.veldario.vpn.core.notifications

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.DesktopNotifier

/**
 * Posts a notification when the desktop Telegram sign-in is approved. Tapping it brings
 * the app forward.
 */
object TelegramPairNotifier {
    /**
     * Every approval toast uses this one fixed id rather than one per sign-in.
     */
    private const val KEY = "telegram-pair"

    /** Posts the sign-in toast with the given title and body; returns whether it was posted. */
    fun postApproved(context: Context, title: String, body: String): Boolean = DesktopNotifier.post(
        DesktopNotifier.Toast(
            key = KEY,
            kind = DesktopNotifier.Kind.SignIn,
            title = title,
            body = body,
            onClick = { DesktopNotifier.openApp?.invoke() },
        ),
    )

    /** Does nothing on desktop. */
    fun dismiss(context: Context) {}
}
