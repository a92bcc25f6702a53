/*
 * Room row for a broadcast notification in app_broadcast_notifications, keyed by id, with its JSON
 * payload, a created-at string and an update time in epoch milliseconds.
 */
package com.veldario.vpn.core.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_broadcast_notifications")
data class BroadcastNotificationEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "payload_json")
    val payloadJson: String,
    @ColumnInfo(name = "created_at")
    val createdAt: String,
    @ColumnInfo(name = "updated_at_epoch_millis")
    val updatedAtEpochMillis: Long,
) {
    /**
     * Reports only whether each text field is non-blank, so logs never show their contents; the
     * timestamp prints as is.
     */
    override fun toString(): String {
        return "BroadcastNotificationEntity" +
            "(idPresent=${id.isNotBlank()}, payloadJsonPresent=${payloadJson.isNotBlank()}" +
            ", createdAtPresent=${createdAt.isNotBlank()}, updatedAtEpochMillis=$updatedAtEpochMillis)"
    }
}
