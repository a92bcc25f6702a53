package com.veldario.vpn.core.update

/**
 * Pure lock decisions. Everything here is a function of its inputs plus the
 * clock; persistence lives in [UpdateLockStore].
 *
 * Lock is computed strictly from release versionCodes.
 */
object UpdateLockPolicy {

    private const val DAY_MS = 86_400_000L

    /**
     * Builds the new forcing snapshot from a freshly fetched manifest. Missed
     * versions are derived from the extension's history when present (keeping at
     * most the last 20), else fall back to a single row from the base channel.
     */
    fun verdict(
        currentCode: Int,
        latest: AppLatestVersion,
        ext: ManifestExt?,
        nowMillis: Long,
    ): UpdateVerdict {
        // Only a newer release with an APK link counts; an equal or lower code, or a disabled or
        // linkless release, yields a current verdict.
        val available = latest.available && !latest.apkUrl.isNullOrBlank() && latest.versionCode > currentCode
        if (!available) return UpdateVerdict.current(nowMillis)

        val optional = MissedRelease(
            versionName = latest.versionName.orEmpty(),
            versionCode = latest.versionCode,
            notesFa = ReleaseNotes.persian(latest.changelog),
            notesEn = ReleaseNotes.english(latest.changelog),
        )

        // Without history there is no missed count, so the skip option is never offered on this
        // path.
        if (ext == null) {
            // No history: rely on the base channel's mandatory/minimum signal.
            val mand = AppUpdateService.evaluate(currentCode, latest) is AppUpdateStatus.Mandatory
            return UpdateVerdict(
                available = true,
                forceUpdate = mand,
                forceReason = if (mand) "minimum_version" else null,
                versionsBehind = null,
                forceSkipAllowed = false,
                latest = latest,
                missedReleases = listOf(optional),
                checkedAt = nowMillis,
            )
        }

        // Keeps codes in (currentCode, latest]; for example, current 10 and latest 13 keep 11, 12
        // and 13, and the first row per code wins.
        val missed = ext.history
            .filter { it.versionCode in (currentCode + 1)..latest.versionCode }
            .distinctBy { it.versionCode }
            .sortedBy { it.versionCode }
            .map {
                MissedRelease(
                    versionName = it.versionName,
                    versionCode = it.versionCode,
                    publishedAt = it.publishedAt,
                    notesFa = it.notesFa.trim(),
                    notesEn = it.notesEn.trim(),
                )
            }

        // A zero or negative threshold becomes 1, so then any missed release forces; with
        // threshold 3, three missed rows force.
        val threshold = ext.forceThreshold.coerceAtLeast(1)
        val force = missed.size >= threshold
        // The count covers all missed rows, but only the 20 newest are kept, and an empty match
        // falls back to the optional row.
        return UpdateVerdict(
            available = true,
            forceUpdate = force,
            forceReason = if (force) "versions_behind" else null,
            versionsBehind = missed.size,
            forceThreshold = threshold,
            forceSkipAllowed = ext.forceSkipAllowed,
            forceSkipDays = ext.forceSkipDays.coerceIn(1, 365),
            latest = latest,
            missedReleases = if (missed.isEmpty()) listOf(optional) else missed.takeLast(UpdateVerdict.MAX_LISTED),
            checkedAt = nowMillis,
        )
    }

    /** Resolves the presentation state from the verdict + skip + installed code. */
    fun state(verdict: UpdateVerdict?, skip: UpdateSkip?, currentCode: Int, nowMillis: Long): UpdateLockState {
        val latest = verdict?.latest
        if (verdict == null || !verdict.available || latest == null) return UpdateLockState.None
        // A stored verdict goes inert once the installed build reaches its latest code, even if it
        // was forcing.
        if (currentCode >= latest.versionCode) return UpdateLockState.None
        if (!verdict.forceUpdate) return UpdateLockState.Optional
        return if (skipValid(verdict, skip, nowMillis)) UpdateLockState.Skipped else UpdateLockState.Locked
    }

    /** True while a user's skip still stands (recomputed from the facts). */
    fun skipValid(verdict: UpdateVerdict, skip: UpdateSkip?, nowMillis: Long): Boolean {
        if (skip == null || !verdict.forceSkipAllowed || verdict.hardStop) return false
        val latestCode = verdict.latest?.versionCode ?: return false
        // Skipping latest N does not excuse N+1, and a skip from the future is not honored.
        if (latestCode > skip.latestCodeAtSkip) return false
        if (nowMillis < skip.acceptedAt) return false
        val days = verdict.forceSkipDays.coerceIn(1, 365)
        // The end is exclusive; for example, 7 days from acceptance T stays valid until just
        // before T + 604,800,000 ms.
        return nowMillis < skip.acceptedAt + days.toLong() * DAY_MS
    }
}
