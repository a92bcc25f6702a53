/*
 * Persists connection-health events for routes (host, port, protocol, transport) in the
 * `config_health_queue` SQLite table and reads them back through Room. Rows enter through one
 * insert adapter built at construction. They leave in three ways: raw rows in oldest-first or
 * newest-first order, per-route aggregate statistics, or deletion by id or by age. Every method
 * runs its SQL inside `performSuspending`, with reads on read-only connections and writes in
 * transactions. Apart from the database, the only state shared between calls is that prebuilt
 * adapter, so the methods can be called in any order.
 */
package com.veldario.vpn.core.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room-style DAO implementation that turns each `ConfigHealthDao` call into one prepared SQLite
 * statement, which is closed before the call returns.
 */
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class ConfigHealthDao_Impl(
  __db: RoomDatabase,
) : ConfigHealthDao {
  /**
   * Database that every method passes to `performSuspending`, so connection and transaction
   * handling stays with Room.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused for every `insert`, so the insert SQL and its bind order are
   * defined in one place.
   */
  private val __insertAdapterOfConfigHealthEntity: EntityInsertAdapter<ConfigHealthEntity>
  init {
    this.__db = __db
    // `nullif(?, 0)` turns an id of 0 into NULL, so SQLite assigns a fresh rowid. For example, id
    // 0 is stored under the next free id, while id 42 is stored as 42. Under `OR ABORT`, an id
    // that already exists fails the statement instead of replacing the row.
    this.__insertAdapterOfConfigHealthEntity = object : EntityInsertAdapter<ConfigHealthEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `config_health_queue` (`id`,`config_key`,`host`,`port`,`protocol`,`transport`,`remark`,`event`,`reason`,`latency_ms`,`network_type`,`app_version`,`occurred_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list in `createQuery`: 1 is id and 13 is
      // occurred_at. Adding or reordering a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: ConfigHealthEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.configKey)
        statement.bindText(3, entity.host)
        // The Int port is widened to Long because `SQLiteStatement` binds integers only as Long.
        statement.bindLong(4, entity.port.toLong())
        statement.bindText(5, entity.protocol)
        statement.bindText(6, entity.transport)
        statement.bindText(7, entity.remark)
        statement.bindText(8, entity.event)
        // The three nullable fields (reason, latency, network type) bind an explicit NULL, so an
        // absent value stays NULL and is not stored as 0 or an empty string.
        val _tmpReason: String? = entity.reason
        if (_tmpReason == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpReason)
        }
        val _tmpLatencyMs: Long? = entity.latencyMs
        if (_tmpLatencyMs == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpLatencyMs)
        }
        val _tmpNetworkType: String? = entity.networkType
        if (_tmpNetworkType == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpNetworkType)
        }
        statement.bindText(12, entity.appVersion)
        statement.bindLong(13, entity.occurredAtMillis)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. The adapter's result is not returned, so callers do not
   * get the generated id back.
   */
  public override suspend fun insert(row: ConfigHealthEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConfigHealthEntity.insert(_connection, row)
  }

  /**
   * Returns rows oldest first, skipping the ten measurement-style event names listed in the query,
   * so only other events, such as connect attempts and failures, come back. SQLite treats a
   * negative limit as no limit.
   */
  public override suspend fun pending(limit: Int): List<ConfigHealthEntity> {
    val _sql: String = "SELECT * FROM config_health_queue WHERE event NOT IN ('throughput_sample', 'tun_verified', 'upload_sample', 'probe_ok', 'probe_fail', 'latency_sample', 'edge_ping', 'probe_unverified', 'throttled', 'degraded_failover') ORDER BY occurred_at ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // `SELECT *` gives no fixed column order, so each index is looked up by name. A renamed or
        // missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConfigKey: Int = getColumnIndexOrThrow(_stmt, "config_key")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfTransport: Int = getColumnIndexOrThrow(_stmt, "transport")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latency_ms")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "network_type")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "app_version")
        val _columnIndexOfOccurredAtMillis: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _result: MutableList<ConfigHealthEntity> = mutableListOf()
        // `step()` returns false once the rows are exhausted, so an empty table yields an empty
        // list rather than an error.
        while (_stmt.step()) {
          val _item: ConfigHealthEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConfigKey: String
          _tmpConfigKey = _stmt.getText(_columnIndexOfConfigKey)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpPort: Int
          // Port is stored as a SQLite integer and read back as Long, then narrowed to the
          // entity's Int.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpTransport: String
          _tmpTransport = _stmt.getText(_columnIndexOfTransport)
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          val _tmpEvent: String
          _tmpEvent = _stmt.getText(_columnIndexOfEvent)
          // Nullable columns are checked with `isNull` first, because reading NULL through
          // `getLong` or `getText` would not give back a Kotlin null.
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpLatencyMs: Long?
          if (_stmt.isNull(_columnIndexOfLatencyMs)) {
            _tmpLatencyMs = null
          } else {
            _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs)
          }
          val _tmpNetworkType: String?
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpOccurredAtMillis: Long
          _tmpOccurredAtMillis = _stmt.getLong(_columnIndexOfOccurredAtMillis)
          _item = ConfigHealthEntity(_tmpId,_tmpConfigKey,_tmpHost,_tmpPort,_tmpProtocol,_tmpTransport,_tmpRemark,_tmpEvent,_tmpReason,_tmpLatencyMs,_tmpNetworkType,_tmpAppVersion,_tmpOccurredAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike `pending`, returns every event type, newest first, limited to `limit` rows.
   */
  public override suspend fun recent(limit: Int): List<ConfigHealthEntity> {
    val _sql: String = "SELECT * FROM config_health_queue ORDER BY occurred_at DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConfigKey: Int = getColumnIndexOrThrow(_stmt, "config_key")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfTransport: Int = getColumnIndexOrThrow(_stmt, "transport")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latency_ms")
        val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "network_type")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "app_version")
        val _columnIndexOfOccurredAtMillis: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _result: MutableList<ConfigHealthEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConfigHealthEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConfigKey: String
          _tmpConfigKey = _stmt.getText(_columnIndexOfConfigKey)
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpTransport: String
          _tmpTransport = _stmt.getText(_columnIndexOfTransport)
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          val _tmpEvent: String
          _tmpEvent = _stmt.getText(_columnIndexOfEvent)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpLatencyMs: Long?
          if (_stmt.isNull(_columnIndexOfLatencyMs)) {
            _tmpLatencyMs = null
          } else {
            _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs)
          }
          val _tmpNetworkType: String?
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpOccurredAtMillis: Long
          _tmpOccurredAtMillis = _stmt.getLong(_columnIndexOfOccurredAtMillis)
          _item = ConfigHealthEntity(_tmpId,_tmpConfigKey,_tmpHost,_tmpPort,_tmpProtocol,_tmpTransport,_tmpRemark,_tmpEvent,_tmpReason,_tmpLatencyMs,_tmpNetworkType,_tmpAppVersion,_tmpOccurredAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * `COUNT(*)` over a whole table always produces one row, so the 0 branch only guards against an
   * empty result. The Long count is narrowed to Int.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM config_health_queue"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Aggregates every stored event into one `ConfigHealthStat` per distinct
   * host/port/protocol/transport. Attempts count connect_attempt, probe_ok and probe_fail, so a
   * probe counts as both an attempt and a success or failure. Worked example: events
   * connect_attempt at 1000, connect_success at 2000 and probe_fail at 3000 give attempts 2,
   * successes 1, failures 1, lastSuccessAt 2000 and lastFailureAt 3000. Timestamp and best-value
   * columns come back as 0 when no matching event exists. Throughput and upload figures are read
   * from the latency_ms column of those sample events.
   */
  public override suspend fun statsByRoute(networkType: String?, recentWindowStart: Long): List<ConfigHealthStat> {
    val _sql: String = "SELECT host, port, protocol, transport, COUNT(CASE WHEN event IN ('connect_attempt','probe_ok','probe_fail') THEN 1 END) AS attempts, COUNT(CASE WHEN event IN ('connect_success','probe_ok') THEN 1 END) AS successes, COUNT(CASE WHEN event IN ('connect_failure','ping_unreachable','mid_session_drop','probe_fail') THEN 1 END) AS failures, MAX(CASE WHEN event IN ('connect_success','probe_ok') THEN occurred_at ELSE 0 END) AS lastSuccessAt, MAX(CASE WHEN event IN ('connect_failure','ping_unreachable','mid_session_drop','probe_fail') THEN occurred_at ELSE 0 END) AS lastFailureAt, COALESCE(MAX(CASE WHEN event = 'throughput_sample' THEN latency_ms END), 0) AS bestThroughputKbps, COUNT(CASE WHEN event = 'throughput_sample' THEN 1 END) AS throughputSamples, COALESCE(MAX(CASE WHEN event = 'throughput_sample' AND occurred_at > ? THEN latency_ms END), 0) AS bestRecentThroughputKbps, COUNT(CASE WHEN event = 'throughput_sample' AND occurred_at > ? THEN 1 END) AS recentThroughputSamples, COALESCE(MAX(CASE WHEN event = 'upload_sample' THEN latency_ms END), 0) AS bestUploadKbps, COALESCE(MIN(CASE WHEN event = 'latency_sample' THEN latency_ms END), 0) AS bestLatencyMs, COALESCE(MIN(CASE WHEN event = 'edge_ping' THEN latency_ms END), 0) AS bestEdgePingMs, COUNT(CASE WHEN event IN ('probe_ok','probe_fail') THEN 1 END) AS probeAttempts, COUNT(CASE WHEN event = 'probe_unverified' THEN 1 END) AS unverifiedReachable, COALESCE(MAX(CASE WHEN event = 'tun_verified' THEN occurred_at END), 0) AS lastTunVerifiedAt, COALESCE(MAX(CASE WHEN event = 'latency_sample' THEN occurred_at END), 0) AS lastLatencyAt, COALESCE(MAX(CASE WHEN event = 'throughput_sample' THEN occurred_at END), 0) AS lastThroughputAt, COALESCE(MAX(CASE WHEN event IN ('latency_sample','probe_ok','tun_verified') THEN occurred_at END), 0) AS lastVerifiedAt FROM config_health_queue WHERE (? IS NULL OR network_type = ? OR network_type LIKE ? || '/%') GROUP BY host, port, protocol, transport"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are bound in the order their `?` appears in the SQL text. Placeholders 1 and
        // 2 are the recent-window cutoffs in the SELECT list, and 3 to 5 are the network filter in
        // WHERE. Moving a clause in the query means renumbering these binds.
        var _argIndex: Int = 1
        // The recent-throughput columns use a strict `occurred_at > recentWindowStart`, so a
        // sample stamped exactly at the cutoff counts only toward the all-time throughput columns.
        _stmt.bindLong(_argIndex, recentWindowStart)
        _argIndex = 2
        _stmt.bindLong(_argIndex, recentWindowStart)
        _argIndex = 3
        // A null `networkType` makes `? IS NULL` true, so every row is aggregated. For a value
        // such as "wifi", only rows whose network_type is "wifi" or begins with "wifi/" are
        // included.
        if (networkType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, networkType)
        }
        _argIndex = 4
        if (networkType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, networkType)
        }
        _argIndex = 5
        if (networkType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, networkType)
        }
        // Indices are fixed because the SELECT list is explicit: 0 to 3 are the grouping columns,
        // then each aggregate follows in the order it is written in the query.
        val _columnIndexOfHost: Int = 0
        val _columnIndexOfPort: Int = 1
        val _columnIndexOfProtocol: Int = 2
        val _columnIndexOfTransport: Int = 3
        val _columnIndexOfAttempts: Int = 4
        val _columnIndexOfSuccesses: Int = 5
        val _columnIndexOfFailures: Int = 6
        val _columnIndexOfLastSuccessAt: Int = 7
        val _columnIndexOfLastFailureAt: Int = 8
        // These values come from MAX over latency_ms on throughput_sample rows, wrapped in
        // COALESCE, so a route with no samples reports 0 rather than NULL.
        val _columnIndexOfBestThroughputKbps: Int = 9
        val _columnIndexOfThroughputSamples: Int = 10
        val _columnIndexOfBestRecentThroughputKbps: Int = 11
        val _columnIndexOfRecentThroughputSamples: Int = 12
        val _columnIndexOfBestUploadKbps: Int = 13
        // Latency and edge ping use MIN, since the lowest value is the best. A route with no
        // samples also reports 0 here, which callers must not read as a 0 ms measurement.
        val _columnIndexOfBestLatencyMs: Int = 14
        val _columnIndexOfBestEdgePingMs: Int = 15
        val _columnIndexOfProbeAttempts: Int = 16
        val _columnIndexOfUnverifiedReachable: Int = 17
        val _columnIndexOfLastTunVerifiedAt: Int = 18
        val _columnIndexOfLastLatencyAt: Int = 19
        val _columnIndexOfLastThroughputAt: Int = 20
        val _columnIndexOfLastVerifiedAt: Int = 21
        val _result: MutableList<ConfigHealthStat> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConfigHealthStat
          val _tmpHost: String
          _tmpHost = _stmt.getText(_columnIndexOfHost)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpProtocol: String
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
          val _tmpTransport: String
          _tmpTransport = _stmt.getText(_columnIndexOfTransport)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpSuccesses: Int
          _tmpSuccesses = _stmt.getLong(_columnIndexOfSuccesses).toInt()
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          val _tmpLastSuccessAt: Long
          _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt)
          val _tmpLastFailureAt: Long
          _tmpLastFailureAt = _stmt.getLong(_columnIndexOfLastFailureAt)
          val _tmpBestThroughputKbps: Long
          _tmpBestThroughputKbps = _stmt.getLong(_columnIndexOfBestThroughputKbps)
          val _tmpThroughputSamples: Int
          _tmpThroughputSamples = _stmt.getLong(_columnIndexOfThroughputSamples).toInt()
          val _tmpBestRecentThroughputKbps: Long
          _tmpBestRecentThroughputKbps = _stmt.getLong(_columnIndexOfBestRecentThroughputKbps)
          val _tmpRecentThroughputSamples: Int
          _tmpRecentThroughputSamples = _stmt.getLong(_columnIndexOfRecentThroughputSamples).toInt()
          val _tmpBestUploadKbps: Long
          _tmpBestUploadKbps = _stmt.getLong(_columnIndexOfBestUploadKbps)
          val _tmpBestLatencyMs: Long
          _tmpBestLatencyMs = _stmt.getLong(_columnIndexOfBestLatencyMs)
          val _tmpBestEdgePingMs: Long
          _tmpBestEdgePingMs = _stmt.getLong(_columnIndexOfBestEdgePingMs)
          val _tmpProbeAttempts: Int
          _tmpProbeAttempts = _stmt.getLong(_columnIndexOfProbeAttempts).toInt()
          val _tmpUnverifiedReachable: Int
          _tmpUnverifiedReachable = _stmt.getLong(_columnIndexOfUnverifiedReachable).toInt()
          val _tmpLastTunVerifiedAt: Long
          _tmpLastTunVerifiedAt = _stmt.getLong(_columnIndexOfLastTunVerifiedAt)
          val _tmpLastLatencyAt: Long
          _tmpLastLatencyAt = _stmt.getLong(_columnIndexOfLastLatencyAt)
          val _tmpLastThroughputAt: Long
          _tmpLastThroughputAt = _stmt.getLong(_columnIndexOfLastThroughputAt)
          val _tmpLastVerifiedAt: Long
          _tmpLastVerifiedAt = _stmt.getLong(_columnIndexOfLastVerifiedAt)
          // Arguments follow `ConfigHealthStat`'s constructor order, not the SELECT order. Best
          // edge ping comes after last tun-verified, and the two recent-throughput values come
          // last, so this call must change whenever that constructor does.
          _item = ConfigHealthStat(_tmpHost,_tmpPort,_tmpProtocol,_tmpTransport,_tmpAttempts,_tmpSuccesses,_tmpFailures,_tmpLastSuccessAt,_tmpLastFailureAt,_tmpBestThroughputKbps,_tmpThroughputSamples,_tmpBestUploadKbps,_tmpBestLatencyMs,_tmpProbeAttempts,_tmpUnverifiedReachable,_tmpLastTunVerifiedAt,_tmpBestEdgePingMs,_tmpLastLatencyAt,_tmpLastThroughputAt,_tmpLastVerifiedAt,_tmpBestRecentThroughputKbps,_tmpRecentThroughputSamples)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds `id IN (?, ?, …)` with one placeholder per id, then binds the ids starting at 1. The
   * whole delete runs as a single statement inside a write transaction.
   */
  public override suspend fun deleteByIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM config_health_queue WHERE id IN (")
    val _inputSize: Int = ids.size
    // The placeholder count is fixed from `ids.size` before binding, so the bind loop below must
    // visit exactly that many ids in list order.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A DELETE produces no rows, so a single `step()` runs it to completion. The number of
        // deleted rows is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the `keep` rows with the newest occurred_at and deletes every other row. Example: with 5
   * rows and keep 3, the 2 oldest are removed. With keep 0 the subquery selects nothing and the
   * table is emptied. When several rows share the boundary timestamp, which of them survive
   * depends on SQLite's row order.
   */
  public override suspend fun trimToNewest(keep: Int) {
    val _sql: String = "DELETE FROM config_health_queue WHERE id NOT IN (SELECT id FROM config_health_queue ORDER BY occurred_at DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks the companion for the type converters this DAO needs. The list is empty because
   * every column maps directly to Long, String or a nullable of those.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
