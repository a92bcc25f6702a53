package com.veldario.vpn.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

/**
 * DAO for the `app_diagnostic_queue` table. [pending] reads the oldest rows for a drain pass and
 * [deleteByIds] removes rows by id.
 *
 * Diagnostics **coalesce**: a recurring identical event (same [AppDiagnosticEntity.eventType]/
 * [AppDiagnosticEntity.message]/[AppDiagnosticEntity.detail]) bumps the count of a recent matching
 * row ([findCoalescible], [bumpCount]) instead of inserting a new one. [ackDelivered] handles the
 * case where a bump lands on a row after it was read for sending.
 */
@Dao
interface AppDiagnosticDao {
    @Insert
    suspend fun insert(row: AppDiagnosticEntity)

    /**
     * Oldest first sighting first, so a drain sends rows in order of first occurrence.
     */
    @Query("SELECT * FROM app_diagnostic_queue ORDER BY occurred_at ASC LIMIT :limit")
    suspend fun pending(limit: Int): List<AppDiagnosticEntity>

    @Query("DELETE FROM app_diagnostic_queue WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Applies a delivered batch's per-row delivered counts in one transaction. Per row,
     * [deleteIfFullyDelivered] removes it only when its count is not above the delivered count
     * (`count <= deliveredCount`). A row that is not deleted was bumped after it was read; the
     * follow-up `UPDATE ... SET count = count - deliveredCount` ([subtractDelivered]) keeps exactly
     * those later occurrences, so the next drain sends only the remainder.
     */
    @Transaction
    suspend fun ackDelivered(delivered: List<DeliveredCount>) {
        delivered.forEach { row ->
            deleteIfFullyDelivered(row.id, row.count)
            // Must run after the delete: subtracting first would lower count into the delete's
            // range and drop the bumped remainder. For example, a row read at count 3, bumped to 5
            // and acked with 3 is not deleted (5 > 3) and keeps count 2.
            subtractDelivered(row.id, row.count)
        }
    }

    @Query("DELETE FROM app_diagnostic_queue WHERE id = :id AND count <= :deliveredCount")
    suspend fun deleteIfFullyDelivered(
        id: Long,
        deliveredCount: Int,
    )

    @Query("UPDATE app_diagnostic_queue SET count = count - :deliveredCount WHERE id = :id AND count > :deliveredCount")
    suspend fun subtractDelivered(
        id: Long,
        deliveredCount: Int,
    )

    @Query("SELECT COUNT(*) FROM app_diagnostic_queue")
    suspend fun count(): Int

    /**
     * The newest row for this exact [eventType]/[message]/[detail] triple whose `occurred_at` is at
     * or after [sinceMillis], if any. A `null` [message]/[detail] is matched with `IS` (SQL `IS`
     * treats two NULLs as equal, unlike `=`).
     */
    @Query(
        "SELECT * FROM app_diagnostic_queue " +
            "WHERE event_type = :eventType AND message IS :message AND detail IS :detail " +
            "AND occurred_at >= :sinceMillis " +
            "ORDER BY occurred_at DESC LIMIT 1",
    )
    /**
     * The window tests occurred_at, the first sighting, so a row keeps coalescing only while its
     * first occurrence is at or after sinceMillis, however recently it was bumped.
     */
    suspend fun findCoalescible(
        eventType: String,
        message: String?,
        detail: String?,
        sinceMillis: Long,
    ): AppDiagnosticEntity?

    @Query("UPDATE app_diagnostic_queue SET count = count + 1, last_occurred_at = :lastOccurredAtMillis WHERE id = :id")
    suspend fun bumpCount(
        id: Long,
        lastOccurredAtMillis: Long,
    )

    /**
     * Keeps only the [keep] newest-by-last-occurrence rows (deleting the rest). Ordered by
     * `COALESCE(last_occurred_at, occurred_at)` so single-occurrence rows and coalesced rows trim
     * by when they last happened, not just when they were first seen.
     */
    @Query(
        "DELETE FROM app_diagnostic_queue WHERE id NOT IN " +
            "(SELECT id FROM app_diagnostic_queue ORDER BY COALESCE(last_occurred_at, occurred_at) DESC LIMIT :keep)",
    )
    /**
     * A keep of 0 empties the table; a negative keep means no LIMIT in SQLite, so nothing is
     * deleted.
     */
    suspend fun trimToNewest(keep: Int)
}
