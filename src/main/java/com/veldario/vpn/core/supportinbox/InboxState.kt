package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Состояние инбокса поддержки, которое сохраняется между запусками. */
@Serializable
data class InboxState(
    val threads: List<StoredThread> = emptyList(),
    /** id обращения → ключ, пока ждём ответ. */
    @SerialName("pending_keys") val pendingKeys: Map<String, String> = emptyMap(),
    /** id обращения → категория. */
    @SerialName("pending_categories") val pendingCategories: Map<String, String> = emptyMap(),
    val outbox: List<QueuedReply> = emptyList(),
    /** Интервал опроса, секунды; по умолчанию 15 мин. */
    @SerialName("poll_after_s") val pollAfterS: Long = SupportInboxRules.DEFAULT_POLL_AFTER_S,
    /** Epoch millis, раньше которых не опрашивать. */
    @SerialName("next_poll_at") val nextPollAtMillis: Long = 0L,
    /** Epoch millis последнего опроса. */
    @SerialName("last_poll_at") val lastPollAtMillis: Long = 0L,
    /** Спрашивали ли уже про уведомления. */
    @SerialName("asked_notifications") val askedNotifications: Boolean = false,
) {
    // Только размеры — без содержимого и ключей.
    override fun toString(): String =
        "InboxState(threads=${threads.size}, pending=${pendingKeys.size}, outbox=${outbox.size})"
}
