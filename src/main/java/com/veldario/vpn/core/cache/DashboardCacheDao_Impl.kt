/*
 * Stores and reads cached dashboard entries in the dashboard_cache table, one row per cache_key
 * holding a JSON payload and an epoch-millis timestamp. Writes go through an insert adapter built
 * once in init. The lookup and the delete each prepare their own statement on every call. Every
 * operation runs its SQL inside performSuspending on the database given to the constructor, which
 * hands the block a connection and suspends the caller until the block returns.
 */
package com.veldario.vpn.core.cache

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
@StabilityInferred(parameters = 0)
class DashboardCacheDao_Impl(db: RoomDatabase) : DashboardCacheDao {
    private val db: RoomDatabase

    /**
     * Built once and reused by every upsert call; it owns the insert SQL and the mapping from
     * entity fields to statement parameters.
     */
    private val insertAdapterOfCachedDashboardEntity: EntityInsertAdapter<CachedDashboardEntity>

    init {
        this.db = db
        this.insertAdapterOfCachedDashboardEntity =
            object : EntityInsertAdapter<CachedDashboardEntity>() {
                // With OR REPLACE, a new row whose key conflicts with an existing row replaces
                // that row instead of failing, so calling upsert twice with one key leaves a
                // single row.
                protected override fun createQuery(): String {
                    return "INSERT OR REPLACE INTO `dashboard_cache` (`cache_key`,`payload_json`,`updated_at_epoch_millis`) VALUES (?,?,?)"
                }

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: CachedDashboardEntity
                ) {
                    // Parameter indexes are 1-based and must follow the column order in the query:
                    // key, payload, then timestamp.
                    statement.bindText(1, entity.cacheKey)
                    statement.bindText(2, entity.payloadJson)
                    statement.bindLong(3, entity.updatedAtEpochMillis)
                }
            }
    }

    /**
     * Runs as a write (read-only false) inside a transaction (true), the reverse of the flags the
     * lookup passes.
     */
    override suspend fun upsert(entity: CachedDashboardEntity) = performSuspending(
        db,
        false,
        true
    ) { _connection: SQLiteConnection ->
        insertAdapterOfCachedDashboardEntity.insert(_connection, entity)
    }

    override suspend fun dashboard(cacheKey: String): CachedDashboardEntity? {
        val _sql = "SELECT * FROM dashboard_cache WHERE cache_key = ? LIMIT 1"
        return performSuspending(
            db,
            true,
            false
        ) { _connection: SQLiteConnection ->
            val _stmt = _connection.prepare(_sql)
            try {
                var _argIndex = 1
                _stmt.bindText(_argIndex, cacheKey)
                // Columns are found by name because the query uses SELECT *; a missing column
                // throws instead of reading the wrong field.
                val _columnIndexOfCacheKey = getColumnIndexOrThrow(_stmt, "cache_key")
                val _columnIndexOfPayloadJson = getColumnIndexOrThrow(_stmt, "payload_json")
                val _columnIndexOfUpdatedAtEpochMillis =
                    getColumnIndexOrThrow(_stmt, "updated_at_epoch_millis")
                val _result: CachedDashboardEntity?
                if (_stmt.step()) {
                    val _tmpCacheKey: String
                    _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                    val _tmpUpdatedAtEpochMillis: Long
                    _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
                    _result = CachedDashboardEntity(
                        cacheKey = _tmpCacheKey,
                        payloadJson = _tmpPayloadJson,
                        updatedAtEpochMillis = _tmpUpdatedAtEpochMillis
                    )
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even when binding or reading throws.
                _stmt.close()
            }
        }
    }

    override suspend fun delete(cacheKey: String) {
        val _sql = "DELETE FROM dashboard_cache WHERE cache_key = ?"
        performSuspending(
            db,
            false,
            true
        ) { _connection: SQLiteConnection ->
            val _stmt = _connection.prepare(_sql)
            try {
                var _argIndex = 1
                _stmt.bindText(_argIndex, cacheKey)
                // One step runs the delete; a key with no matching row leaves the table unchanged
                // and raises no error.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    companion object {
        /**
         * Maps an empty list, so the result is always empty and this DAO declares no type
         * converters.
         */
        fun getRequiredConverters(): List<KClass<*>> {
            return emptyList<Class<*>>().map { it.kotlin }
        }
    }
}
