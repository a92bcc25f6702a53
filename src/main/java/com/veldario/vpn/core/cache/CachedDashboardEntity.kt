/*
 * Room row in dashboard_cache that stores a dashboard JSON payload under a string key, stamped
 * with its last update time in epoch milliseconds.
 */
package com.veldario.vpn.core.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dashboard_cache")
data class CachedDashboardEntity(
    @PrimaryKey
    @ColumnInfo(name = "cache_key")
    val cacheKey: String,
    @ColumnInfo(name = "payload_json")
    val payloadJson: String,
    @ColumnInfo(name = "updated_at_epoch_millis")
    val updatedAtEpochMillis: Long,
) {
    /**
     * Prints presence flags in place of the key and payload text.
     */
    override fun toString(): String {
        return "CachedDashboardEntity" +
            "(cacheKeyPresent=${cacheKey.isNotBlank()}, payloadJsonPresent=${payloadJson.isNotBlank()}" +
            ", updatedAtEpochMillis=$updatedAtEpochMillis)"
    }
}
