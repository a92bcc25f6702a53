package com.veldario.vpn.core.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One persisted crash report, queued in the `app_crash_queue` table.
 */
@Entity(tableName = "app_crash_queue")
data class AppCrashReportEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "event_type") val eventType: String,
    @ColumnInfo(name = "throwable_class") val throwableClass: String,
    @ColumnInfo(name = "message") val message: String?,
    @ColumnInfo(name = "stacktrace") val stacktrace: String,
    @ColumnInfo(name = "thread_name") val threadName: String,
    @ColumnInfo(name = "connection_phase") val connectionPhase: String,
    @ColumnInfo(name = "app_version") val appVersion: String,
    @ColumnInfo(name = "app_environment") val appEnvironment: String,
    @ColumnInfo(name = "android_sdk") val androidSdk: Int,
    @ColumnInfo(name = "device_model") val deviceModel: String,
    @ColumnInfo(name = "occurred_at") val occurredAtMillis: Long,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
)
