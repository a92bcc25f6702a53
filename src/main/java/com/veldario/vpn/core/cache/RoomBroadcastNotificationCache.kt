/*
 * Stores notifications as JSON rows through a DAO and reads them back. Upsert drops entries with
 * blank ids, encodes the rest, stamps each with the injected clock, writes them, then trims the
 * table.
 */
package com.veldario.vpn.core.cache

import com.veldario.vpn.core.model.VeldarioNotification
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class RoomBroadcastNotificationCache(
    private val dao: BroadcastNotificationDao,
    private val json: Json = Json {
        /**
         * Lets stored payloads that carry fields the current model lacks still decode.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    },
    private val nowMillis: () -> Long = System::currentTimeMillis
) : BroadcastNotificationCache {
    // Rows that fail to decode are skipped, so the result can be shorter than the DAO returned.
    override suspend fun read(limit: Int): List<VeldarioNotification> =
        dao.all(limit).mapNotNull { entity -> decodeOrNull(entity.payloadJson) }

    override suspend fun upsert(notifications: List<VeldarioNotification>) {
        val entities = notifications
            .filter { notification -> notification.id.isNotBlank() }
            .map { notification ->
                BroadcastNotificationEntity(
                    notification.id,
                    json.encodeToString(VeldarioNotification.serializer(), notification),
                    notification.createdAt,
                    nowMillis()
                )
            }
        // Returns before touching the DAO, so nothing is trimmed on empty or all-blank input.
        if (entities.isEmpty()) return

        dao.upsertAll(entities)
        // Keep only the newest 50 cached notifications.
        dao.trimToNewest(BroadcastNotificationCache.CAP)
    }

    override suspend fun clear() {
        dao.clear()
    }

    // Both exception types become null, so one corrupt row never fails the whole read.
    private fun decodeOrNull(payload: String): VeldarioNotification? =
        try {
            json.decodeFromString(VeldarioNotification.serializer(), payload)
        } catch (e: SerializationException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
}
