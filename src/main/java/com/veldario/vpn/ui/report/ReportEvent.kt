package com.veldario.vpn.ui.report

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.cache.ConfigHealthEntity
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.ui.connect.ConnectReasons
import com.veldario.vpn.ui.copy.Copy

/**
 * A single dated moment in the connection history — one row in the "Events" list.
 */
@Immutable
data class ReportEvent(
    val id: Long,
    val kind: ReportEventKind,
    /** The country the event is about, or null when it could not be resolved. */
    val country: Copy?,
    /** The pre-composed plain-language reason for the event, or null when there is none. */
    val reason: Copy?,
    /** When it happened, epoch millis. */
    val atMillis: Long,
) {
    /**
     * A connect names the country it reached; a failure names where it failed. Every other kind
     * keeps its country-less title.
     */
    val title: Copy
        get() = when (kind) {
            // This `when` has no else branch, so adding a ReportEventKind stops compilation until
            // that kind gets a title here.
            ReportEventKind.Connected -> country?.let { ReportCopy.eventConnectedTo.with("country" to it) }
                ?: ReportCopy.eventConnected
            ReportEventKind.Failed -> country?.let { ReportCopy.eventFailedAt.with("country" to it) }
                ?: ReportCopy.eventFailed
            ReportEventKind.Reconnected -> ReportCopy.eventReconnected
            ReportEventKind.Dropped -> ReportCopy.eventDropped
            ReportEventKind.SlowSwitched -> ReportCopy.eventSlowSwitch
            ReportEventKind.BetterRoute -> ReportCopy.eventBetterRoute
        }

    companion object {
        /**
         * Builds a row from a persisted health event, or null for an event type the Events list
         * does not show.
         *
         * The country is resolved via [CountryResolver]; an unresolved config yields no country.
         * The reason is run through [ConnectReasons.of] so it reads in plain words rather than the
         * raw machine code.
         */
        fun from(row: ConfigHealthEntity): ReportEvent? {
            // Event names match exactly and case-sensitively; any other value, including an empty
            // one, returns null so the row is left out instead of shown under a wrong kind.
            val kind = when (row.event) {
                "connect_success" -> ReportEventKind.Connected
                "connect_failure" -> ReportEventKind.Failed
                "reconnect" -> ReportEventKind.Reconnected
                "mid_session_drop" -> ReportEventKind.Dropped
                "throttled" -> ReportEventKind.SlowSwitched
                "degraded_failover" -> ReportEventKind.BetterRoute
                else -> return null
            }

            // The event's own country, resolved from the config's remark and host.
            val country = CountryResolver.resolve(row.remark, null, null, row.host)

            // Connects and failures carry no reason.
            val reason = if (kind == ReportEventKind.Connected || kind == ReportEventKind.Failed) {
                null
            } else {
                // The stored reason code is passed through unchanged; how a null or unknown code
                // reads is left to ConnectReasons.
                ConnectReasons.of(row.reason)
            }

            // An unresolved country becomes null, which makes [title] fall back to its
            // country-less wording rather than naming an unknown place.
            return ReportEvent(
                id = row.id,
                kind = kind,
                country = if (country.isKnown) Copy(country.persianName, country.englishName) else null,
                reason = reason,
                atMillis = row.occurredAtMillis,
            )
        }
    }
}
