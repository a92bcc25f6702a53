package com.veldario.vpn.core.vpn

/**
 * Default network handover policy.
 *
 * When the default network changes, the tunnel is re-dialed on the new path.
 *
 * Rules, in order:
 *   - churn breaker: [BURST] or more re-dials within the last [BURST_WINDOW_MS] —
 *     wait out the rest of that window (at least [SETTLE_REDIAL_MS]) before dialing;
 *   - the new network is validated → prompt re-dial after [FAST_REDIAL_MS];
 *   - not validated → [SETTLE_REDIAL_MS] grace.
 */
object NetworkHandoverPolicy {
    const val BURST = 3
    const val BURST_WINDOW_MS = 30_000L
    const val FAST_REDIAL_MS = 300L
    const val SETTLE_REDIAL_MS = 2_500L
    const val WAKE_CHECK_AFTER_MS = 60_000L

    /**
     * Delay before the handover re-dial. [recentRedialsAtMs] holds recent re-dial
     * timestamps on the same timebase as [nowMs]; only those within the burst window
     * count. At/over [BURST] recent re-dials the tunnel is churning: wait until the
     * window drains.
     */
    fun redialDelayMs(
        newNetworkValidated: Boolean,
        recentRedialsAtMs: List<Long>,
        nowMs: Long,
    ): Long {
        // Keeps ages 0..29 999 ms. Timestamps later than nowMs have negative age and are dropped.
        // Sorting puts the newest last for the index below.
        val recent = recentRedialsAtMs.filter { nowMs - it in 0L until BURST_WINDOW_MS }.sorted()
        if (recent.size >= BURST) {
            // The window falls below BURST once this entry ages out. At now=40 000 with re-dials
            // at 15 000, 20 000 and 35 000, the wait is 30 000 - 25 000 = 5 000. With the oldest
            // at 12 000, the wait is max(2 500, 2 000) = 2 500.
            val oldestInWindow = recent[recent.size - BURST]
            return maxOf(SETTLE_REDIAL_MS, BURST_WINDOW_MS - (nowMs - oldestInWindow))
        }
        return if (newNetworkValidated) FAST_REDIAL_MS else SETTLE_REDIAL_MS
    }

    /** Prune to the burst window and bound the list; returns the new list. */
    fun trim(recentRedialsAtMs: List<Long>, nowMs: Long): List<Long> =
        recentRedialsAtMs.filter { nowMs - it in 0L until BURST_WINDOW_MS }.sorted().takeLast(BURST)

    /**
     * Whether a display wake should trigger a check: only with a live tunnel and
     * after at least [WAKE_CHECK_AFTER_MS] of display-off.
     */
    fun checkOnWake(screenOffForMs: Long, tunnelLive: Boolean): Boolean =
        tunnelLive && screenOffForMs >= WAKE_CHECK_AFTER_MS
}
