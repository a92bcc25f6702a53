/*
 * Keeps local read and cleared marks for notifications as id sets and overlays them on a
 * notification list. Snapshot.applyTo hides cleared ids and marks listed ids as read. The
 * companion's updated helper filters the incoming ids, then either moves them to the end of the
 * stored list or removes them, keeping at most CAP newest ids. A preferences DataStore on Context
 * is declared for persisting this state.
 */
package com.veldario.vpn.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.network.NotificationIdShape
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.preferencesDataStore

/**
 * Local read/cleared marks that are overlaid on a list of notifications.
 */
interface NotificationLocalState {
    data class Snapshot(
        val read: Set<String> = emptySet(),
        val cleared: Set<String> = emptySet(),
    ) {
        fun applyTo(notifications: List<VeldarioNotification>): List<VeldarioNotification> {
            // With no marks, the same list instance is returned and nothing is copied.
            if (read.isEmpty() && cleared.isEmpty()) return notifications
            return notifications.asSequence()
                .filterNot { it.id in cleared }
                .map { notification ->
                    if (!notification.read && notification.id in read) {
                        notification.copy(read = true)
                    } else {
                        notification
                    }
                }
                .toList()
        }
    }

    suspend fun snapshot(): Snapshot

    suspend fun markRead(ids: Collection<String>, read: Boolean = true)

    suspend fun markCleared(ids: Collection<String>, cleared: Boolean = true)

    companion object {
        const val CAP: Int = 500

        fun inMemory(): NotificationLocalState = InMemoryNotificationLocalState()

        // Trimmed, non-empty, single-line, safe ids without duplicates.
        internal fun rememberable(ids: Collection<String>): List<String> =
            ids.asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && '\n' !in it && NotificationIdShape.isSafe(it) }
                .distinct()
                .toList()

        internal fun updated(
            current: List<String>,
            ids: Collection<String>,
            add: Boolean,
            cap: Int = CAP,
        ): List<String> {
            val target = rememberable(ids)
            // If every id is rejected, the current list is returned as it is and nothing is
            // reordered.
            if (target.isEmpty()) return current
            val targetSet = target.toHashSet()
            val withoutTarget = current.filterNot { it in targetSet }
            // Removing the ids first means re-adding one moves it to the end, so takeLast drops
            // the oldest ids. For example, 501 ids with a cap of 500 keep the last 500.
            return if (add) (withoutTarget + target).takeLast(cap) else withoutTarget
        }
    }
}

internal val Context.notificationStateDataStore: DataStore<Preferences> by preferencesDataStore(
    "veldario_notification_state",
)
