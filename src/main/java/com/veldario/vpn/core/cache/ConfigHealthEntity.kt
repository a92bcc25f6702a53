package com.veldario.vpn.core.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row in the config health queue. [host] / [port] / [remark] are stored
 * alongside [configKey].
 */
@Entity(tableName = "config_health_queue")
data class ConfigHealthEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "config_key") val configKey: String,
    @ColumnInfo(name = "host") val host: String,
    @ColumnInfo(name = "port") val port: Int,
    @ColumnInfo(name = "protocol") val protocol: String,
    @ColumnInfo(name = "transport") val transport: String,
    @ColumnInfo(name = "remark") val remark: String,
    @ColumnInfo(name = "event") val event: String,
    @ColumnInfo(name = "reason") val reason: String?,
    @ColumnInfo(name = "latency_ms") val latencyMs: Long?,
    @ColumnInfo(name = "network_type") val networkType: String?,
    @ColumnInfo(name = "app_version") val appVersion: String,
    @ColumnInfo(name = "occurred_at") val occurredAtMillis: Long,
) {
    /**
     * Unlike the other cache entities, this prints every field in full, including host and remark.
     */
    override fun toString(): String {
        return "ConfigHealthEntity" +
            "(id=$id" +
            ", configKey=$configKey" +
            ", host=$host" +
            ", port=$port" +
            ", protocol=$protocol" +
            ", transport=$transport" +
            ", remark=$remark" +
            ", event=$event" +
            ", reason=$reason" +
            ", latencyMs=$latencyMs" +
            ", networkType=$networkType" +
            ", appVersion=$appVersion" +
            ", occurredAtMillis=$occurredAtMillis)"
    }
}
