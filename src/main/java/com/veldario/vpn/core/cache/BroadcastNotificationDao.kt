package com.veldario.vpn.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BroadcastNotificationDao {

    /**
     * Upsert (REPLACE conflict); rows not in [rows] are left untouched.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<BroadcastNotificationEntity>)

    /**
     * created_at is text, so DESC gives newest first only if its strings sort chronologically.
     */
    @Query("SELECT * FROM app_broadcast_notifications ORDER BY created_at DESC LIMIT :limit")
    suspend fun all(limit: Int = BroadcastNotificationCache.CAP): List<BroadcastNotificationEntity>

    /**
     * Deletes every row except the [keep] newest by `created_at`.
     */
    @Query(
        "DELETE FROM app_broadcast_notifications WHERE id NOT IN " +
            "(SELECT id FROM app_broadcast_notifications ORDER BY created_at DESC LIMIT :keep)",
    )
    /**
     * keep = 0 empties the table; a negative keep deletes nothing, since SQLite reads negative
     * LIMIT as unbounded.
     */
    suspend fun trimToNewest(keep: Int)

    @Query("DELETE FROM app_broadcast_notifications")
    suspend fun clear()
}
