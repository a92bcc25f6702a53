package com.veldario.vpn.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of the update check.
 *
 *   - [available]                 → a newer version is available.
 *   - [forceUpdate]               → a hard stop when `true`, unless [forceReason] is
 *                                    [REASON_VERSIONS_BEHIND] (see [hardStop]).
 *   - [forceReason]               → why the update is forced.
 *   - [missedReleases]            → the versions skipped since the installed one.
 *   - [versionsBehind]            → total versions behind (includes [earlierVersions]).
 *   - [forceThreshold]            → versions-behind count for forcing the update.
 *   - [forceSkipAllowed] +
 *     [forceSkipDays]             → whether and for how many days a forced update may be skipped.
 *   - [checkedAt]                 → when the check was made.
 */
@Serializable
data class UpdateVerdict(
    val available: Boolean,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    @SerialName("force_reason") val forceReason: String? = null,
    @SerialName("versions_behind") val versionsBehind: Int? = null,
    @SerialName("force_threshold") val forceThreshold: Int = DEFAULT_THRESHOLD,
    @SerialName("force_skip_allowed") val forceSkipAllowed: Boolean = false,
    @SerialName("force_skip_days") val forceSkipDays: Int = DEFAULT_SKIP_DAYS,
    val latest: AppLatestVersion? = null,
    @SerialName("missed_releases") val missedReleases: List<MissedRelease> = emptyList(),
    @SerialName("checked_at") val checkedAt: Long = 0,
) {
    /** Versions behind that are not listed in [missedReleases], never below zero. */
    val earlierVersions: Int
        get() = ((versionsBehind ?: 0) - missedReleases.size).coerceAtLeast(0)

    /** A hard stop is `force_update` for any reason other than [REASON_VERSIONS_BEHIND]. */
    val hardStop: Boolean
        get() = forceUpdate && forceReason != REASON_VERSIONS_BEHIND

    companion object {
        /**
         * hardStop compares force_reason to this by exact string equality, so the server must send
         * exactly this value for a forced update to be skippable rather than a hard stop.
         */
        const val REASON_VERSIONS_BEHIND = "versions_behind"
        /**
         * Any forced reason other than the one above counts as a hard stop, including this one and
         * a missing (null) force_reason.
         */
        const val REASON_MINIMUM_VERSION = "minimum_version"
        /**
         * Used when the response omits force_threshold.
         */
        const val DEFAULT_THRESHOLD = 5
        /**
         * Used when force_skip_days is omitted; skipping still requires force_skip_allowed, which
         * defaults to false.
         */
        const val DEFAULT_SKIP_DAYS = 7
        const val MAX_LISTED = 20

        /** Up-to-date verdict checked at [nowMillis]. */
        fun current(nowMillis: Long): UpdateVerdict = UpdateVerdict(available = false, checkedAt = nowMillis)
    }
}
