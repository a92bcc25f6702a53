package com.veldario.vpn.core.cache

import com.veldario.vpn.core.model.VeldarioNotification

/**
 * Offline store for broadcast notifications.
 *
 * [read] returns at most `limit` notifications, [upsert] stores the given notifications,
 * and [clear] removes all of them.
 */
interface BroadcastNotificationCache {

    suspend fun read(limit: Int = CAP): List<VeldarioNotification>
    suspend fun upsert(notifications: List<VeldarioNotification>)
    suspend fun clear()

    companion object {
        // Default read limit; the DAO's all() uses it too, so both default to the 50 newest rows.
        const val CAP = 50

        /** Cache that stores nothing. */
        val NONE: BroadcastNotificationCache = NoopBroadcastNotificationCache
    }
}
