package com.veldario.vpn.core.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BroadcastNotificationDao_Impl(
  __db: RoomDatabase,
) : BroadcastNotificationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBroadcastNotificationEntity:
      EntityInsertAdapter<BroadcastNotificationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBroadcastNotificationEntity = object :
        EntityInsertAdapter<BroadcastNotificationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_broadcast_notifications` (`id`,`payload_json`,`created_at`,`updated_at_epoch_millis`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BroadcastNotificationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payloadJson)
        statement.bindText(3, entity.createdAt)
        statement.bindLong(4, entity.updatedAtEpochMillis)
      }
    }
  }

  public override suspend fun upsertAll(rows: List<BroadcastNotificationEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBroadcastNotificationEntity.insert(_connection, rows)
  }

  public override suspend fun all(limit: Int): List<BroadcastNotificationEntity> {
    val _sql: String = "SELECT * FROM app_broadcast_notifications ORDER BY created_at DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: MutableList<BroadcastNotificationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BroadcastNotificationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = BroadcastNotificationEntity(_tmpId,_tmpPayloadJson,_tmpCreatedAt,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trimToNewest(keep: Int): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String =
        "DELETE FROM app_broadcast_notifications WHERE id NOT IN (SELECT id FROM app_broadcast_notifications ORDER BY created_at DESC LIMIT ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, keep.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_broadcast_notifications"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
