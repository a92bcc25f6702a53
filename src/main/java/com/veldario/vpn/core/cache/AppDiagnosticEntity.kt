package com.veldario.vpn.core.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One queued diagnostic event. Besides the event itself it keeps the envelope fields
 * ([schema], [installId], [appVersion], [appEnvironment], device and network info) and
 * the repeat [count] with [lastOccurredAtMillis] for collapsed repeats.
 */
@Entity(tableName = "app_diagnostic_queue")
data class AppDiagnosticEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "schema") val schema: Int,
    @ColumnInfo(name = "install_id") val installId: String,
    @ColumnInfo(name = "event_type") val eventType: String,
    @ColumnInfo(name = "severity") val severity: String,
    @ColumnInfo(name = "message") val message: String?,
    @ColumnInfo(name = "detail") val detail: String?,
    @ColumnInfo(name = "connection_phase") val connectionPhase: String?,
    @ColumnInfo(name = "app_version") val appVersion: String,
    @ColumnInfo(name = "app_environment") val appEnvironment: String,
    @ColumnInfo(name = "android_sdk") val androidSdk: Int,
    @ColumnInfo(name = "device_model") val deviceModel: String,
    @ColumnInfo(name = "network_type") val networkType: String?,
    @ColumnInfo(name = "count") val count: Int,
    @ColumnInfo(name = "occurred_at") val occurredAtMillis: Long,
    @ColumnInfo(name = "last_occurred_at") val lastOccurredAtMillis: Long?,
)
