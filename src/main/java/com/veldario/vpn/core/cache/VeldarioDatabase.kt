/*
 * Declares a Room database over five entity tables at schema version 6 and exposes one DAO per
 * table. getInstance lazily creates and keeps a single shared instance. create builds a new
 * database every time it is called, so only callers that go through getInstance share one
 * database.
 */
package com.veldario.vpn.core.cache

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.veldario.vpn.platform.Context
import kotlinx.coroutines.Dispatchers

@Database(
    entities = [
        CachedDashboardEntity::class,
        ConfigHealthEntity::class,
        AppCrashReportEntity::class,
        BroadcastNotificationEntity::class,
        AppDiagnosticEntity::class,
    ],
    version = 6,
    exportSchema = true,
)
@StabilityInferred(parameters = 0)
abstract class VeldarioDatabase : RoomDatabase() {
    abstract fun dashboardCacheDao(): DashboardCacheDao

    abstract fun configHealthDao(): ConfigHealthDao

    abstract fun appCrashReportDao(): AppCrashReportDao

    abstract fun broadcastNotificationDao(): BroadcastNotificationDao

    abstract fun appDiagnosticDao(): AppDiagnosticDao

    companion object {
        const val DATABASE_NAME = "veldario.db"

        /**
         * Volatile makes an instance written under the lock visible to threads that read it
         * outside the lock.
         */
        @Volatile
        private var instance: VeldarioDatabase? = null

        /**
         * The first null check skips the lock once the instance exists; the second check inside
         * the lock stops two threads that both saw null from each creating a database.
         */
        fun getInstance(context: Context): VeldarioDatabase = instance ?: synchronized(this) {
            instance ?: create(context).also { instance = it }
        }

        @Suppress("DEPRECATION")
        fun create(context: Context): VeldarioDatabase {
            // Building from the application context keeps the shared database tied to the app
            // rather than to the caller's context.
            val appContext = context.applicationContext
            // Passing true to the destructive fallback also drops tables not listed in the
            // entities, so opening an older file with no migration to version 6 discards all of
            // its cached rows.
            return Room
                .databaseBuilder<VeldarioDatabase>(
                    name = appContext.getDatabasePath(DATABASE_NAME).absolutePath,
                )
                // Uses the bundled SQLite driver rather than the platform one.
                .setDriver(BundledSQLiteDriver())
                // Runs queries on the IO dispatcher.
                .setQueryCoroutineContext(Dispatchers.IO)
                // Drops and recreates all tables when no migration path exists.
                .fallbackToDestructiveMigration(true)
                .build()
        }
    }
}
