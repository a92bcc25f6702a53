package com.veldario.vpn.core.supportinbox

/** The support-chat budgets, named so call sites and tests share one source of truth. */
object SupportInboxRules {
    /** Default poll cadence when the server advises none. */
    const val DEFAULT_POLL_AFTER_S = 900L
    /** Minimum gap between polls. */
    const val MIN_POLL_GAP_MS = 60_000L
    /** Floor on the periodic cadence: 15 minutes. */
    const val MIN_PERIODIC_MS = 15 * 60_000L
    /** Ceiling on a server-advised poll: six hours. */
    const val MAX_POLL_AFTER_S = 6 * 3_600L
    /** At most this many threads per inbox call. */
    const val MAX_THREADS_PER_CALL = 20
    /** A thread active within this window (seven days) is polled. */
    const val ACTIVE_WINDOW_MS = 7 * 24 * 60 * 60_000L
    /** How long a thread is kept: 60 days. */
    const val KEEP_MS = 60 * 24 * 3_600_000L
    /** Outbound reply text cap. */
    const val REPLY_MAX_CHARS = 2_000
    /** Inbound message text cap. */
    const val MESSAGE_MAX_CHARS = 4_000
    /** Per-thread stored message cap, so the store cannot grow without bound. */
    const val MESSAGES_KEPT = 50
    /** Total send attempts for one queued reply before it is dropped. */
    const val REPLY_MAX_ATTEMPTS = 30
    /** A reply unsent this long (seven days) is dropped regardless of its attempt count. */
    const val REPLY_MAX_AGE_MS = 7 * 24 * 60 * 60_000L
    /** Poll interval while a chat is open: three minutes. */
    const val OPEN_CHAT_POLL_MS = 3 * 60_000L
}
