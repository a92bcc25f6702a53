/*
 * Defines the Room database that backs the cache package: it declares five tables, checks on open
 * that each table on disk has the expected columns, and hands out one DAO per table. Room calls
 * createOpenDelegate while opening the file; the delegate creates the tables on a fresh database,
 * clears FTS triggers before migrations, and registers the connection with the invalidation
 * tracker in onOpen. The tracker watches the same five table names, so DAO queries that observe a
 * table can learn of writes to it. The converter map and the empty auto-migration hooks complete
 * the setup Room reads at build time.
 */
package com.veldario.vpn.core.cache

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class VeldarioDatabase_Impl : VeldarioDatabase() {
  /**
   * Each DAO is built on first access and then reused, because Kotlin's default lazy is
   * synchronized; every DAO gets this database instance, so all five share its connections and
   * invalidation tracker.
   */
  private val dashboardCacheDaoLazy: Lazy<DashboardCacheDao> = lazy {
    DashboardCacheDao_Impl(this)
  }

  private val configHealthDaoLazy: Lazy<ConfigHealthDao> = lazy {
    ConfigHealthDao_Impl(this)
  }

  private val appCrashReportDaoLazy: Lazy<AppCrashReportDao> = lazy {
    AppCrashReportDao_Impl(this)
  }

  private val broadcastNotificationDaoLazy: Lazy<BroadcastNotificationDao> = lazy {
    BroadcastNotificationDao_Impl(this)
  }

  private val appDiagnosticDaoLazy: Lazy<AppDiagnosticDao> = lazy {
    AppDiagnosticDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 6 is the schema version Room compares with the stored version to choose between create,
    // migrate and plain open. The first hash string must equal the one written into
    // room_master_table in createAllTables; if the table set changes, both spots change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "4a7aa64d96e2ee3fb951c030962272bd", "2527fcb742db626bfa30ff3258557b13") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // cache_key is the TEXT primary key, so the table holds at most one row per key;
        // payload_json and updated_at_epoch_millis can never be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dashboard_cache` (`cache_key` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `updated_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`cache_key`))")
        // AUTOINCREMENT makes SQLite hand out ids that keep rising and are not reused after rows
        // are deleted. reason, latency_ms and network_type are the only nullable columns, and
        // onValidateSchema must list the same nullability or every open fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `config_health_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `config_key` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `protocol` TEXT NOT NULL, `transport` TEXT NOT NULL, `remark` TEXT NOT NULL, `event` TEXT NOT NULL, `reason` TEXT, `latency_ms` INTEGER, `network_type` TEXT, `app_version` TEXT NOT NULL, `occurred_at` INTEGER NOT NULL)")
        // message is the only nullable column here; attempt_count is NOT NULL, so every inserted
        // row must carry a value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_crash_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_type` TEXT NOT NULL, `throwable_class` TEXT NOT NULL, `message` TEXT, `stacktrace` TEXT NOT NULL, `thread_name` TEXT NOT NULL, `connection_phase` TEXT NOT NULL, `app_version` TEXT NOT NULL, `app_environment` TEXT NOT NULL, `android_sdk` INTEGER NOT NULL, `device_model` TEXT NOT NULL, `occurred_at` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL)")
        // The primary key is the TEXT id, so a second row with the same id collides on the key.
        // created_at is stored as TEXT, while updated_at_epoch_millis is an INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_broadcast_notifications` (`id` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // schema and count are quoted with backticks because they are used as column names.
        // message, detail, connection_phase, network_type and last_occurred_at are the nullable
        // columns; the rest are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_diagnostic_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `schema` INTEGER NOT NULL, `install_id` TEXT NOT NULL, `event_type` TEXT NOT NULL, `severity` TEXT NOT NULL, `message` TEXT, `detail` TEXT, `connection_phase` TEXT, `app_version` TEXT NOT NULL, `app_environment` TEXT NOT NULL, `android_sdk` INTEGER NOT NULL, `device_model` TEXT NOT NULL, `network_type` TEXT, `count` INTEGER NOT NULL, `occurred_at` INTEGER NOT NULL, `last_occurred_at` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites the one row with this id, so repeated creation never adds a
        // second hash row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4a7aa64d96e2ee3fb951c030962272bd')")
      }

      // Only the five entity tables are dropped; room_master_table stays, and createAllTables
      // rewrites its row when the schema is built again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `dashboard_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `config_health_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `app_crash_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `app_broadcast_notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `app_diagnostic_queue`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the invalidation tracker is bound to this connection before any
        // DAO observes a table.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS content-sync triggers before migrations run; the invalidation tracker
        // declares no shadow tables, so no table here is set up as FTS.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the five tables in a fixed order and returns on the first mismatch, so a message
      // names only one bad table even if several differ. For each table it builds the expected
      // TableInfo, reads the real one from the connection, and compares them.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDashboardCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, notNull, primary-key position, default value and
        // origin; position 1 marks the first (here the only) primary-key column, and 0 means the
        // column is not part of the key.
        _columnsDashboardCache.put("cache_key", TableInfo.Column("cache_key", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDashboardCache.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDashboardCache.put("updated_at_epoch_millis",
            TableInfo.Column("updated_at_epoch_millis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys or indices are expected, so an index added to the real table by hand
        // would also fail the check.
        val _foreignKeysDashboardCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDashboardCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDashboardCache: TableInfo = TableInfo("dashboard_cache", _columnsDashboardCache,
            _foreignKeysDashboardCache, _indicesDashboardCache)
        // read takes the live column, foreign-key and index layout of the named table from the
        // open connection.
        val _existingDashboardCache: TableInfo = read(connection, "dashboard_cache")
        // Equality covers all columns with their types, nullability and key position plus the
        // foreign keys and indices; one extra column or one changed NOT NULL is enough to fail.
        if (!_infoDashboardCache.equals(_existingDashboardCache)) {
          // The message names the table and its entity class, then prints the expected layout and
          // the found layout one after the other, so the two can be compared line by line.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |dashboard_cache(com.veldario.vpn.core.cache.CachedDashboardEntity).
              | Expected:
              |""".trimMargin() + _infoDashboardCache + """
              |
              | Found:
              |""".trimMargin() + _existingDashboardCache)
        }
        // Same check for the config health queue; id is the only primary-key column, at position
        // 1.
        val _columnsConfigHealthQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConfigHealthQueue.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("config_key", TableInfo.Column("config_key", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("host", TableInfo.Column("host", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("port", TableInfo.Column("port", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("protocol", TableInfo.Column("protocol", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("transport", TableInfo.Column("transport", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("remark", TableInfo.Column("remark", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("event", TableInfo.Column("event", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull false here matches the nullable reason column in createAllTables; flipping one
        // without the other makes validation fail.
        _columnsConfigHealthQueue.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("latency_ms", TableInfo.Column("latency_ms", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("network_type", TableInfo.Column("network_type", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("app_version", TableInfo.Column("app_version", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigHealthQueue.put("occurred_at", TableInfo.Column("occurred_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConfigHealthQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConfigHealthQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConfigHealthQueue: TableInfo = TableInfo("config_health_queue",
            _columnsConfigHealthQueue, _foreignKeysConfigHealthQueue, _indicesConfigHealthQueue)
        val _existingConfigHealthQueue: TableInfo = read(connection, "config_health_queue")
        if (!_infoConfigHealthQueue.equals(_existingConfigHealthQueue)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |config_health_queue(com.veldario.vpn.core.cache.ConfigHealthEntity).
              | Expected:
              |""".trimMargin() + _infoConfigHealthQueue + """
              |
              | Found:
              |""".trimMargin() + _existingConfigHealthQueue)
        }
        // Same check for the crash queue; the expected nullability must match the CREATE
        // statement, where message is the only nullable column.
        val _columnsAppCrashQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppCrashQueue.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("event_type", TableInfo.Column("event_type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("throwable_class", TableInfo.Column("throwable_class", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("message", TableInfo.Column("message", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("stacktrace", TableInfo.Column("stacktrace", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("thread_name", TableInfo.Column("thread_name", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("connection_phase", TableInfo.Column("connection_phase", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("app_version", TableInfo.Column("app_version", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("app_environment", TableInfo.Column("app_environment", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("android_sdk", TableInfo.Column("android_sdk", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("device_model", TableInfo.Column("device_model", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("occurred_at", TableInfo.Column("occurred_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppCrashQueue.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppCrashQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppCrashQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppCrashQueue: TableInfo = TableInfo("app_crash_queue", _columnsAppCrashQueue,
            _foreignKeysAppCrashQueue, _indicesAppCrashQueue)
        val _existingAppCrashQueue: TableInfo = read(connection, "app_crash_queue")
        if (!_infoAppCrashQueue.equals(_existingAppCrashQueue)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |app_crash_queue(com.veldario.vpn.core.cache.AppCrashReportEntity).
              | Expected:
              |""".trimMargin() + _infoAppCrashQueue + """
              |
              | Found:
              |""".trimMargin() + _existingAppCrashQueue)
        }
        // Same check for the broadcast notification table, whose primary key is the TEXT id rather
        // than an INTEGER.
        val _columnsAppBroadcastNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppBroadcastNotifications.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppBroadcastNotifications.put("payload_json", TableInfo.Column("payload_json", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppBroadcastNotifications.put("created_at", TableInfo.Column("created_at", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppBroadcastNotifications.put("updated_at_epoch_millis",
            TableInfo.Column("updated_at_epoch_millis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppBroadcastNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppBroadcastNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppBroadcastNotifications: TableInfo = TableInfo("app_broadcast_notifications",
            _columnsAppBroadcastNotifications, _foreignKeysAppBroadcastNotifications,
            _indicesAppBroadcastNotifications)
        val _existingAppBroadcastNotifications: TableInfo = read(connection,
            "app_broadcast_notifications")
        if (!_infoAppBroadcastNotifications.equals(_existingAppBroadcastNotifications)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |app_broadcast_notifications(com.veldario.vpn.core.cache.BroadcastNotificationEntity).
              | Expected:
              |""".trimMargin() + _infoAppBroadcastNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingAppBroadcastNotifications)
        }
        // Same check for the diagnostic queue, the largest table with sixteen columns, five of
        // them nullable.
        val _columnsAppDiagnosticQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppDiagnosticQueue.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("schema", TableInfo.Column("schema", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("install_id", TableInfo.Column("install_id", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("event_type", TableInfo.Column("event_type", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("severity", TableInfo.Column("severity", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("message", TableInfo.Column("message", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("detail", TableInfo.Column("detail", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("connection_phase", TableInfo.Column("connection_phase",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("app_version", TableInfo.Column("app_version", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("app_environment", TableInfo.Column("app_environment",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("android_sdk", TableInfo.Column("android_sdk", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("device_model", TableInfo.Column("device_model", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("network_type", TableInfo.Column("network_type", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("count", TableInfo.Column("count", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppDiagnosticQueue.put("occurred_at", TableInfo.Column("occurred_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // last_occurred_at is nullable, while occurred_at above is NOT NULL.
        _columnsAppDiagnosticQueue.put("last_occurred_at", TableInfo.Column("last_occurred_at",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppDiagnosticQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppDiagnosticQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppDiagnosticQueue: TableInfo = TableInfo("app_diagnostic_queue",
            _columnsAppDiagnosticQueue, _foreignKeysAppDiagnosticQueue, _indicesAppDiagnosticQueue)
        val _existingAppDiagnosticQueue: TableInfo = read(connection, "app_diagnostic_queue")
        if (!_infoAppDiagnosticQueue.equals(_existingAppDiagnosticQueue)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |app_diagnostic_queue(com.veldario.vpn.core.cache.AppDiagnosticEntity).
              | Expected:
              |""".trimMargin() + _infoAppDiagnosticQueue + """
              |
              | Found:
              |""".trimMargin() + _existingAppDiagnosticQueue)
        }
        // Reached only when all five tables matched, so the result carries no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps stay empty because there are no FTS shadow tables and no views; the five names
   * listed are the tables whose writes the tracker reports.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "dashboard_cache",
        "config_health_queue", "app_crash_queue", "app_broadcast_notifications",
        "app_diagnostic_queue")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports it needs. Room
   * uses this map to check that those converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DashboardCacheDao::class, DashboardCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConfigHealthDao::class, ConfigHealthDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppCrashReportDao::class, AppCrashReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BroadcastNotificationDao::class,
        BroadcastNotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppDiagnosticDao::class, AppDiagnosticDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty set: no auto-migration spec class is needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns no migrations, so any version change depends only on the Migration objects or
       * fallback passed to the database builder.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same DAO instance on each call for a given database object; the other four
   * accessors below do the same.
   */
  public override fun dashboardCacheDao(): DashboardCacheDao = dashboardCacheDaoLazy.value

  public override fun configHealthDao(): ConfigHealthDao = configHealthDaoLazy.value

  public override fun appCrashReportDao(): AppCrashReportDao = appCrashReportDaoLazy.value

  public override fun broadcastNotificationDao(): BroadcastNotificationDao =
      broadcastNotificationDaoLazy.value

  public override fun appDiagnosticDao(): AppDiagnosticDao = appDiagnosticDaoLazy.value
}
