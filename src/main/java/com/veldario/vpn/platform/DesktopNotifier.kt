package com.veldario.vpn.platform

/**
 * Desktop notifications. The UI layer registers a sink; until one is registered every post
 * is a no-op.
 */
object DesktopNotifier {

    /** Kind of notification. Kinds listed in [muted] are suppressed. */
    enum class Kind { Service, Announcement, Connection, Promo, Update, SignIn, Reminder, Support }

    data class Toast(
        val key: String,
        val kind: Kind,
        val title: String,
        val body: String,
        /** Invoked when the toast is clicked. */
        val onClick: (() -> Unit)? = null,
    )

    fun interface Sink {
        /** Shows [toast]; returns whether it was shown. */
        fun show(toast: Toast): Boolean
    }

    @Volatile
    var sink: Sink? = null

    /** Kinds to suppress, applied at [post] time. */
    @Volatile
    var muted: Set<Kind> = emptySet()

    /** Wired by the app shell so a notification click can open the main window. */
    @Volatile
    var openApp: (() -> Unit)? = null

    /** Opens a link. */
    @Volatile
    var openUri: ((String) -> Unit)? = null

    /** @return true when the notification was shown. A no-op (false) until a sink exists. */
    fun post(toast: Toast): Boolean {
        // Muted kinds are rejected before the sink is consulted, so they return false even when a
        // sink is registered.
        if (toast.kind in muted) return false
        // Reads the volatile sink once, so a concurrent reset cannot change it between the null
        // check and the call.
        val s = sink ?: return false
        // A sink that throws counts as not shown; the caller never sees the exception.
        return runCatching { s.show(toast) }.getOrDefault(false)
    }
}
