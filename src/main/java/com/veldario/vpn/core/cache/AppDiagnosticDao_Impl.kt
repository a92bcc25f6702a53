/*
 * Backs the diagnostic-event queue DAO on the Room database, where a repeated event raises a count
 * on an existing row instead of adding another. findCoalescible looks for a recent matching row
 * and bumpCount raises its count; pending reads a batch through readAll; deleteIfFullyDelivered
 * and subtractDelivered take a delivered count off one row, and ackDelivered runs the interface's
 * own body inside one transaction. trimToNewest caps the table by most recent activity. Every
 * statement is closed in a finally block, and single writes run in a transaction on a write
 * connection.
 */
package com.veldario.vpn.core.cache

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room DAO for the app_diagnostic_queue table, in the form Room's processor generates. Inserts go
 * through [AppDiagnosticEntityInsertAdapter].
 */
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class AppDiagnosticDao_Impl(
  __db: RoomDatabase,
) : AppDiagnosticDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAppDiagnosticEntity: AppDiagnosticEntityInsertAdapter
  init {
    this.__db = __db
    this.__insertAdapterOfAppDiagnosticEntity = AppDiagnosticEntityInsertAdapter()
  }

  public override suspend fun insert(row: AppDiagnosticEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppDiagnosticEntity.insert(_connection, row)
  }

  /**
   * super.ackDelivered runs the interface's default body; wrapping it here makes all of its
   * statements commit together, or none of them if it throws.
   */
  public override suspend fun ackDelivered(delivered: List<DeliveredCount>): Unit = performInTransactionSuspending(__db) {
    super.ackDelivered(delivered)
  }

  public override suspend fun pending(limit: Int): List<AppDiagnosticEntity> {
    // Ordered by first occurrence, not last_occurred_at, so a long-lived row is read early even if
    // it was bumped a moment ago.
    val _sql: String = "SELECT * FROM app_diagnostic_queue ORDER BY occurred_at ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM app_diagnostic_queue WHERE id IN (")
    val _inputSize: Int = ids.size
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
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteIfFullyDelivered(id: Long, deliveredCount: Int) {
    // For a row with count c and a delivered count d, this deletes when d ≥ c and
    // subtractDelivered reduces when d < c, so only one of the two changes a given row. Order
    // matters: subtracting first turns count 5 with 3 delivered into 2, and this delete would then
    // remove the row although 2 events were never sent.
    val _sql: String = "DELETE FROM app_diagnostic_queue WHERE id = ? AND count <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.bindLong(2, deliveredCount.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun subtractDelivered(id: Long, deliveredCount: Int) {
    // Count 5 with 3 delivered leaves 2; count 3 with 3 delivered matches nothing here, since that
    // row is the delete's case. The count > ? guard keeps the result above zero.
    val _sql: String = "UPDATE app_diagnostic_queue SET count = count - ? WHERE id = ? AND count > ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, deliveredCount.toLong())
        _stmt.bindLong(2, id)
        _stmt.bindLong(3, deliveredCount.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM app_diagnostic_queue"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always yields one row, so the 0 fallback applies only if a step finds none.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findCoalescible(
    eventType: String,
    message: String?,
    detail: String?,
    sinceMillis: Long,
  ): AppDiagnosticEntity? {
    // IS instead of = lets a NULL message or detail match a stored NULL; with =, NULL never equals
    // NULL and an event without a message could not fold into an earlier row. Among matches at or
    // after sinceMillis the newest wins.
    val _sql: String = "SELECT * FROM app_diagnostic_queue WHERE event_type = ? AND message IS ? AND detail IS ? AND occurred_at >= ? ORDER BY occurred_at DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, eventType)
        if (message == null) _stmt.bindNull(2) else _stmt.bindText(2, message)
        if (detail == null) _stmt.bindNull(3) else _stmt.bindText(3, detail)
        _stmt.bindLong(4, sinceMillis)
        readAll(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun bumpCount(id: Long, lastOccurredAtMillis: Long) {
    // occurred_at keeps the first time and last_occurred_at the latest, so one row spans its first
    // to last occurrence.
    val _sql: String = "UPDATE app_diagnostic_queue SET count = count + 1, last_occurred_at = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, lastOccurredAtMillis)
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trimToNewest(keep: Int) {
    // Rows rank by last_occurred_at when set, else occurred_at: a row first seen at 100 and bumped
    // at 900 outranks one seen at 500 and never bumped, so with keep 1 the bumped row survives.
    // keep 0 empties the table; a negative keep deletes nothing.
    val _sql: String = "DELETE FROM app_diagnostic_queue WHERE id NOT IN (SELECT id FROM app_diagnostic_queue ORDER BY COALESCE(last_occurred_at, occurred_at) DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every remaining row from a statement the caller has already bound and still owns, and
   * will close. Column indexes are resolved by name once, before the loop.
   */
  private fun readAll(_stmt: SQLiteStatement): List<AppDiagnosticEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSchema: Int = getColumnIndexOrThrow(_stmt, "schema")
    val _columnIndexOfInstallId: Int = getColumnIndexOrThrow(_stmt, "install_id")
    val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
    val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
    val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
    val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
    val _columnIndexOfConnectionPhase: Int = getColumnIndexOrThrow(_stmt, "connection_phase")
    val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "app_version")
    val _columnIndexOfAppEnvironment: Int = getColumnIndexOrThrow(_stmt, "app_environment")
    val _columnIndexOfAndroidSdk: Int = getColumnIndexOrThrow(_stmt, "android_sdk")
    val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "device_model")
    val _columnIndexOfNetworkType: Int = getColumnIndexOrThrow(_stmt, "network_type")
    val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
    val _columnIndexOfOccurredAtMillis: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
    val _columnIndexOfLastOccurredAtMillis: Int = getColumnIndexOrThrow(_stmt, "last_occurred_at")
    val _result: MutableList<AppDiagnosticEntity> = mutableListOf()
    while (_stmt.step()) {
      // Nullable text columns go through this helper; the other text columns are read with getText
      // without a null check.
      fun text(index: Int): String? = if (_stmt.isNull(index)) null else _stmt.getText(index)
      _result.add(
        AppDiagnosticEntity(
          _stmt.getLong(_columnIndexOfId),
          _stmt.getLong(_columnIndexOfSchema).toInt(),
          _stmt.getText(_columnIndexOfInstallId),
          _stmt.getText(_columnIndexOfEventType),
          _stmt.getText(_columnIndexOfSeverity),
          text(_columnIndexOfMessage),
          text(_columnIndexOfDetail),
          text(_columnIndexOfConnectionPhase),
          _stmt.getText(_columnIndexOfAppVersion),
          _stmt.getText(_columnIndexOfAppEnvironment),
          _stmt.getLong(_columnIndexOfAndroidSdk).toInt(),
          _stmt.getText(_columnIndexOfDeviceModel),
          text(_columnIndexOfNetworkType),
          _stmt.getLong(_columnIndexOfCount).toInt(),
          _stmt.getLong(_columnIndexOfOccurredAtMillis),
          if (_stmt.isNull(_columnIndexOfLastOccurredAtMillis)) null else _stmt.getLong(_columnIndexOfLastOccurredAtMillis),
        ),
      )
    }
    return _result
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to a Long, an Int or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
