package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.core.vpn.VpnNotificationText
import com.veldario.vpn.platform.DesktopNotifier
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.QuickAccessCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy

/**
 * Builds the desktop link-status toast, mapping tunnel state to toast words.
 * Every status toast is posted under [TOAST_KEY].
 */
internal object DesktopVpnNotices {
    const val TOAST_KEY = "veldario-vpn-connection"

    /**
     * Build the toast for [snapshot], in [language]. [notice], when present, is
     * appended to the body on its own line. A blank [label] degrades to the bare
     * status word.
     */
    fun toast(
        label: String,
        snapshot: VpnConnectionSnapshot,
        notice: Copy?,
        language: AppLanguage,
        /** Opens the app window by default. */
        onClick: (() -> Unit)? = DesktopNotifier.openApp,
    ): DesktopNotifier.Toast {
        // The title and status word come from the same status, so they always describe one state.
        val status = ConnectionCopy.of(QuickAccessCopy.statusOf(snapshot))
        val statusText = status.statusWord.resolve(language)
        // A label of only spaces counts as blank and yields just the status word. Any other label
        // goes through publicText together with that word.
        val subject =
            if (label.isBlank()) statusText
            else VpnNotificationText.publicText(label, statusText)
        return DesktopNotifier.Toast(
            key = TOAST_KEY,
            kind = DesktopNotifier.Kind.Connection,
            title = status.title.resolve(language),
            body = notice?.resolve(language)?.let { noticeText -> "$subject\n$noticeText" } ?: subject,
            onClick = onClick,
        )
    }
}
