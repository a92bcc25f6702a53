/*
 * Gathers what the Telegram pairing flow needs: a network gateway, a pair store, a monotonic clock
 * and two notification callbacks. The internal constructor lets each piece be injected. By default
 * the clock reads SystemClock.elapsedRealtime() and the notify and dismiss callbacks do nothing.
 * android(context) wires in the network API, the secure store and the notifier.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.data.SecureTelegramPairStore
import com.veldario.vpn.core.data.TelegramPairStore
import com.veldario.vpn.core.network.TelegramPairApi
import com.veldario.vpn.core.network.TelegramPairGateway
import com.veldario.vpn.core.notifications.TelegramPairNotifier
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SystemClock

class TelegramPairDeps internal constructor(
    internal val api: TelegramPairGateway,
    internal val store: TelegramPairStore,
    internal val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    internal val notifyApproved: (title: String, body: String) -> Unit = { _, _ -> },
    internal val dismissApproved: () -> Unit = {},
) {
    companion object {
        fun android(context: Context): TelegramPairDeps {
            // The application context is captured, not the caller's context, so the store and both
            // lambdas keep the app-level context.
            val app = context.applicationContext
            // elapsedRealtime is left at its default here.
            return TelegramPairDeps(
                api = TelegramPairApi(),
                store = SecureTelegramPairStore(app),
                notifyApproved = { title, body -> TelegramPairNotifier.postApproved(app, title, body) },
                dismissApproved = { TelegramPairNotifier.dismiss(app) },
            )
        }
    }
}
