package com.veldario.vpn.core.cache

import com.veldario.vpn.core.model.VeldarioNotification

/** Cache that keeps nothing: reads are always empty and writes are ignored. */
internal object NoopBroadcastNotificationCache : BroadcastNotificationCache {
    /**
     * The limit is ignored, even when it is zero or negative.
     */
    override suspend fun read(limit: Int): List<VeldarioNotification> = emptyList()
    override suspend fun upsert(notifications: List<VeldarioNotification>) = Unit
    override suspend fun clear() = Unit
}
