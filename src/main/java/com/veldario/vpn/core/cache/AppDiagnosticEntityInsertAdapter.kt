/*
 * Maps one AppDiagnosticEntity onto the positional parameters of the insert into
 * app_diagnostic_queue. Room takes the SQL from createQuery, then calls bind for each entity, so
 * the bind indexes must follow the column order of that SQL.
 */
package com.veldario.vpn.core.cache

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class AppDiagnosticEntityInsertAdapter : EntityInsertAdapter<AppDiagnosticEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `app_diagnostic_queue` (`id`,`schema`,`install_id`,`event_type`,`severity`,`message`,`detail`,`connection_phase`,`app_version`,`app_environment`,`android_sdk`,`device_model`,`network_type`,`count`,`occurred_at`,`last_occurred_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(
        statement: SQLiteStatement,
        entity: AppDiagnosticEntity,
    ) {
        // Index 1 is `id`, and each later index follows the column list above.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.schema.toLong())
        statement.bindText(3, entity.installId)
        statement.bindText(4, entity.eventType)
        statement.bindText(5, entity.severity)
        val _tmpMessage = entity.message
        // Nullable fields bind SQL NULL through bindNull, because bindText takes only non-null
        // text.
        if (_tmpMessage == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpMessage)
        }
        val _tmpDetail = entity.detail
        if (_tmpDetail == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpDetail)
        }
        val _tmpConnectionPhase = entity.connectionPhase
        if (_tmpConnectionPhase == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpConnectionPhase)
        }
        statement.bindText(9, entity.appVersion)
        statement.bindText(10, entity.appEnvironment)
        statement.bindLong(11, entity.androidSdk.toLong())
        statement.bindText(12, entity.deviceModel)
        val _tmpNetworkType = entity.networkType
        if (_tmpNetworkType == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpNetworkType)
        }
        statement.bindLong(14, entity.count.toLong())
        statement.bindLong(15, entity.occurredAtMillis)
        val _tmpLastOccurredAtMillis = entity.lastOccurredAtMillis
        // A NULL here makes trimToNewest's COALESCE fall back to occurred_at.
        if (_tmpLastOccurredAtMillis == null) {
            statement.bindNull(16)
        } else {
            statement.bindLong(16, _tmpLastOccurredAtMillis)
        }
    }
}
