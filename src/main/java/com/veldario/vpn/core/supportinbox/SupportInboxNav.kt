package com.veldario.vpn.core.supportinbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide hand-off of a support-chat thread to open. A request can arrive before the UI is
 * ready, so the thread id is held here until the UI consumes it.
 */
object SupportInboxNav {
    /**
     * Holds only the latest id; a newer request replaces an unconsumed one.
     */
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /** Request that [threadId] be opened as soon as the UI is ready. An id rejected by [ReplyKeys.safeThreadId] is ignored. */
    fun request(threadId: String?) {
        // A rejected id returns early, so an earlier pending request survives.
        _pending.value = ReplyKeys.safeThreadId(threadId) ?: return
    }

    /** Clear the pending request once the UI has navigated. */
    fun consume() {
        _pending.value = null
    }
}
