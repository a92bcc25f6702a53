package com.veldario.vpn.ui.report

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.cache.ConfigHealthEntity

/**
 * One persisted handshake outcome shown in the report's route-check block,
 * wrapping the [ReportEvent] projection of a [ConfigHealthEntity] row.
 * [latencyMillis] is only ever non-null when [event] is a `Connected` outcome
 * with a positive latency (see [from]).
 */
@Immutable
data class RouteCheckEntry(
    val event: ReportEvent,
    val latencyMillis: Long? = null,
) {
    companion object {
        /** Maps one persisted health row to a check line, or null when
         * [ReportEvent.from] yields no event for it. */
        fun from(row: ConfigHealthEntity): RouteCheckEntry? {
            val event = ReportEvent.from(row) ?: return null
            // Latency is kept only for Connected events with a positive reading. Failures
            // therefore never show a latency, and a zero or negative value reads as none.
            val latency = row.latencyMs
                ?.takeIf { it > 0L && event.kind == ReportEventKind.Connected }
            return RouteCheckEntry(event = event, latencyMillis = latency)
        }
    }
}
