/*
 * Backs the crash-report queue DAO with hand-bound SQLite statements on the Room database. Each
 * method prepares one statement on a connection lent by performSuspending, binds arguments by
 * 1-based position, steps it and closes it in a finally block, so a throwing bind or step still
 * releases the statement. Writes run on a write connection inside a transaction; reads use a
 * read-only connection without one. Rows map to AppCrashReportEntity by column name and
 * constructor position, so a new column must be added to the INSERT text, the bind list and the
 * read in matching places.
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
 * Room DAO for the app_crash_queue table, in the form Room's processor generates.
 */
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class AppCrashReportDao_Impl(
  __db: RoomDatabase,
) : AppCrashReportDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAppCrashReportEntity: EntityInsertAdapter<AppCrashReportEntity>
  init {
    this.__db = __db
    // The adapter is built once per DAO and reused for every insert; its column list and its binds
    // must name the same thirteen columns in the same order.
    this.__insertAdapterOfAppCrashReportEntity = object : EntityInsertAdapter<AppCrashReportEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so the table assigns the id: an entity built with
      // id 0 gets a fresh id, while one built with id 42 is stored as 42. OR ABORT makes an insert
      // whose id already exists fail with a constraint error rather than replace that row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `app_crash_queue` (`id`,`event_type`,`throwable_class`,`message`,`stacktrace`,`thread_name`,`connection_phase`,`app_version`,`app_environment`,`android_sdk`,`device_model`,`occurred_at`,`attempt_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppCrashReportEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.eventType)
        statement.bindText(3, entity.throwableClass)
        // message is the only nullable column here and is bound as SQL NULL when absent; every
        // other value is bound directly without a null check.
        val _tmpMessage: String? = entity.message
        if (_tmpMessage == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpMessage)
        }
        statement.bindText(5, entity.stacktrace)
        statement.bindText(6, entity.threadName)
        statement.bindText(7, entity.connectionPhase)
        statement.bindText(8, entity.appVersion)
        statement.bindText(9, entity.appEnvironment)
        // Int fields are widened to Long for binding and narrowed back with toInt when read in
        // pending.
        statement.bindLong(10, entity.androidSdk.toLong())
        statement.bindText(11, entity.deviceModel)
        statement.bindLong(12, entity.occurredAtMillis)
        statement.bindLong(13, entity.attemptCount.toLong())
      }
    }
  }

  public override suspend fun insert(row: AppCrashReportEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppCrashReportEntity.insert(_connection, row)
  }

  public override suspend fun pending(limit: Int): List<AppCrashReportEntity> {
    // Oldest first by occurred_at, at most limit rows; SQLite treats a negative LIMIT as no bound,
    // so a negative limit returns every row.
    val _sql: String = "SELECT * FROM app_crash_queue ORDER BY occurred_at ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Indexes are resolved by name once, before stepping; a column missing from the table
        // throws here instead of yielding a wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfThrowableClass: Int = getColumnIndexOrThrow(_stmt, "throwable_class")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStacktrace: Int = getColumnIndexOrThrow(_stmt, "stacktrace")
        val _columnIndexOfThreadName: Int = getColumnIndexOrThrow(_stmt, "thread_name")
        val _columnIndexOfConnectionPhase: Int = getColumnIndexOrThrow(_stmt, "connection_phase")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "app_version")
        val _columnIndexOfAppEnvironment: Int = getColumnIndexOrThrow(_stmt, "app_environment")
        val _columnIndexOfAndroidSdk: Int = getColumnIndexOrThrow(_stmt, "android_sdk")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "device_model")
        val _columnIndexOfOccurredAtMillis: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _result: MutableList<AppCrashReportEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpMessage: String? = if (_stmt.isNull(_columnIndexOfMessage)) null else _stmt.getText(_columnIndexOfMessage)
          val _item = AppCrashReportEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfEventType),
            _stmt.getText(_columnIndexOfThrowableClass),
            _tmpMessage,
            _stmt.getText(_columnIndexOfStacktrace),
            _stmt.getText(_columnIndexOfThreadName),
            _stmt.getText(_columnIndexOfConnectionPhase),
            _stmt.getText(_columnIndexOfAppVersion),
            _stmt.getText(_columnIndexOfAppEnvironment),
            _stmt.getLong(_columnIndexOfAndroidSdk).toInt(),
            _stmt.getText(_columnIndexOfDeviceModel),
            _stmt.getLong(_columnIndexOfOccurredAtMillis),
            _stmt.getLong(_columnIndexOfAttemptCount).toInt(),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByIds(ids: List<Long>) {
    // For three ids appendPlaceholders writes "?,?,?", and the loop below binds them in list order
    // from index 1. Each id takes one bound parameter, so the list length is held to SQLite's
    // host-parameter limit.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM app_crash_queue WHERE id IN (")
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

  public override suspend fun trimToNewest(keep: Int) {
    // The subquery keeps the ids of the keep newest rows by occurred_at and all others are
    // deleted: with five rows and keep 3 the two oldest go, keep 0 empties the table, and a
    // negative keep removes the subquery's bound so nothing is deleted. Which rows survive among
    // equal occurred_at values is not fixed by the query.
    val _sql: String = "DELETE FROM app_crash_queue WHERE id NOT IN (SELECT id FROM app_crash_queue ORDER BY occurred_at DESC LIMIT ?)"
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

  public companion object {
    /**
     * No type converters are needed because every column maps to a Long or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
