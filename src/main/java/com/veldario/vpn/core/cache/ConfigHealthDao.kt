/*
 * Room access to config_health_queue, a local log of connection outcomes and measurements per
 * route. Rows enter through insert. pending and deleteByIds read and remove the oldest reportable
 * rows by id, and trimToNewest caps the table size. statsByRoute folds matching rows into
 * per-route figures. Only pending skips the local-only signal events.
 */
package com.veldario.vpn.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ConfigHealthDao {
    /**
     * Uses Room's default abort strategy; with id left at 0 the database assigns a fresh key.
     */
    @Insert
    suspend fun insert(row: ConfigHealthEntity)

    // Oldest rows first; local ranking signals are excluded.
    @Query(
        "SELECT * FROM config_health_queue " +
            "WHERE event NOT IN ('throughput_sample', 'tun_verified', 'upload_sample', 'probe_ok', 'probe_fail', 'latency_sample', 'edge_ping', 'probe_unverified', 'throttled', 'degraded_failover') " +
            "ORDER BY occurred_at ASC LIMIT :limit",
    )
    /**
     * A limit of 0 returns nothing, and SQLite treats a negative limit as no limit; skipped events
     * stay until trimToNewest drops them.
     */
    suspend fun pending(limit: Int): List<ConfigHealthEntity>

    /**
     * Ids that are not present are ignored.
     */
    @Query("DELETE FROM config_health_queue WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Counts every row, including the events that pending leaves out.
     */
    @Query("SELECT COUNT(*) FROM config_health_queue")
    suspend fun count(): Int

    /**
     * Per-route aggregates. "Recent" throughput counts only rows with
     * occurred_at > [recentWindowStart].
     *
     * [networkType] filters rows before aggregation, matching the exact type
     * or any "type/..." subtype; null means all networks.
     */
    @Query(
        "SELECT host, port, protocol, transport, " +
            "COUNT(CASE WHEN event IN ('connect_attempt','probe_ok','probe_fail') THEN 1 END) AS attempts, " +
            "COUNT(CASE WHEN event IN ('connect_success','probe_ok') THEN 1 END) AS successes, " +
            // probe_fail counts as a failure.
            "COUNT(CASE WHEN event IN ('connect_failure','ping_unreachable','mid_session_drop','probe_fail') THEN 1 END) AS failures, " +
            "MAX(CASE WHEN event IN ('connect_success','probe_ok') THEN occurred_at ELSE 0 END) AS lastSuccessAt, " +
            "MAX(CASE WHEN event IN ('connect_failure','ping_unreachable','mid_session_drop','probe_fail') THEN occurred_at ELSE 0 END) AS lastFailureAt, " +
            "COALESCE(MAX(CASE WHEN event = 'throughput_sample' THEN latency_ms END), 0) AS bestThroughputKbps, " +
            "COUNT(CASE WHEN event = 'throughput_sample' THEN 1 END) AS throughputSamples, " +
            "COALESCE(MAX(CASE WHEN event = 'throughput_sample' AND occurred_at > :recentWindowStart THEN latency_ms END), 0) AS bestRecentThroughputKbps, " +
            "COUNT(CASE WHEN event = 'throughput_sample' AND occurred_at > :recentWindowStart THEN 1 END) AS recentThroughputSamples, " +
            "COALESCE(MAX(CASE WHEN event = 'upload_sample' THEN latency_ms END), 0) AS bestUploadKbps, " +
            "COALESCE(MIN(CASE WHEN event = 'latency_sample' THEN latency_ms END), 0) AS bestLatencyMs, " +
            "COALESCE(MIN(CASE WHEN event = 'edge_ping' THEN latency_ms END), 0) AS bestEdgePingMs, " +
            "COUNT(CASE WHEN event IN ('probe_ok','probe_fail') THEN 1 END) AS probeAttempts, " +
            "COUNT(CASE WHEN event = 'probe_unverified' THEN 1 END) AS unverifiedReachable, " +
            "COALESCE(MAX(CASE WHEN event = 'tun_verified' THEN occurred_at END), 0) AS lastTunVerifiedAt, " +
            "COALESCE(MAX(CASE WHEN event = 'latency_sample' THEN occurred_at END), 0) AS lastLatencyAt, " +
            "COALESCE(MAX(CASE WHEN event = 'throughput_sample' THEN occurred_at END), 0) AS lastThroughputAt, " +
            "COALESCE(MAX(CASE WHEN event IN ('latency_sample','probe_ok','tun_verified') THEN occurred_at END), 0) AS lastVerifiedAt " +
            "FROM config_health_queue " +
            "WHERE (:networkType IS NULL OR network_type = :networkType OR network_type LIKE :networkType || '/%') " +
            "GROUP BY host, port, protocol, transport",
    )
    /**
     * Grouping ignores config_key, so all configs on one route merge. latency_ms holds kbps for
     * throughput and upload samples, and missing data yields 0. Example: connect_attempt,
     * connect_success and probe_fail give attempts 2, successes 1 and failures 1; a lone probe_ok
     * adds 1 each to attempts, successes and probeAttempts. With networkType "wifi", rows typed
     * "wifi" or "wifi/..." count.
     */
    suspend fun statsByRoute(networkType: String?, recentWindowStart: Long): List<ConfigHealthStat>

    /** Keep the local queue bounded to the newest [keep] rows. */
    @Query(
        "DELETE FROM config_health_queue " +
            "WHERE id NOT IN (SELECT id FROM config_health_queue ORDER BY occurred_at DESC LIMIT :keep)",
    )
    /**
     * Rows tied in occurred_at at the cut are kept in no fixed order; keep 0 empties the table.
     */
    suspend fun trimToNewest(keep: Int)

    /**
     * Newest first, and unlike pending it includes local-only signal events.
     */
    @Query("SELECT * FROM config_health_queue ORDER BY occurred_at DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<ConfigHealthEntity>
}
