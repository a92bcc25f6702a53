package com.veldario.vpn.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * DAO for the `app_crash_queue` table. [pending] reads the oldest reports for an upload pass and
 * [deleteByIds] removes the ones the server accepted.
 */
@Dao
interface AppCrashReportDao {
    @Insert
    suspend fun insert(row: AppCrashReportEntity)

    @Query("SELECT * FROM app_crash_queue ORDER BY occurred_at ASC LIMIT :limit")
    suspend fun pending(limit: Int): List<AppCrashReportEntity>

    @Query("DELETE FROM app_crash_queue WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /** Keeps only the [keep] newest reports. */
    @Query(
        "DELETE FROM app_crash_queue WHERE id NOT IN " +
            "(SELECT id FROM app_crash_queue ORDER BY occurred_at DESC LIMIT :keep)",
    )
    suspend fun trimToNewest(keep: Int)
}
