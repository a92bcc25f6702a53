package com.veldario.vpn.core.vpn

/**
 * Adaptive probe-cadence decision.
 *
 * [nextIntervalMs] keeps the fast cadence while a tunnel is warming up, degraded, or
 * just failed an unconfirmed probe, and backs off to a slow steady-state only after a
 * tunnel has been HEALTHY for a streak of rounds.
 *
 * @param sessionAgeMs ms since this tunnel was established (warm-up window guard).
 * @param healthyStreak consecutive good rounds so far.
 * @param lastProbeFailedUnconfirmed the trailing outcome failed without re-probe
 *   confirmation — keep watching fast.
 * @param degradedOrDead the last measurement was not HEALTHY.
 * @param warmupMs keep watching fast for this long after establishment.
 * @param tightMs fast interval (also the warm-up / degraded cadence).
 * @param wideMs slow steady-state interval once the tunnel is clearly stable.
 * @param confirmMs re-probe interval after an unconfirmed failure.
 * @param healthyStreakForWide healthy rounds required before a tunnel is settled.
 */
internal object VpnHealthCadence {
  fun nextIntervalMs(
    sessionAgeMs: Long,
    healthyStreak: Int,
    lastProbeFailedUnconfirmed: Boolean,
    degradedOrDead: Boolean,
    warmupMs: Long,
    tightMs: Long,
    wideMs: Long,
    confirmMs: Long,
    healthyStreakForWide: Int,
  ): Long = when {
    // Branch order sets priority: an unconfirmed failure beats degraded, degraded beats warm-up,
    // and only a warmed-up tunnel with a long enough streak reaches wideMs.
    lastProbeFailedUnconfirmed -> confirmMs
    degradedOrDead -> tightMs
    // Even a long healthy streak cannot widen the interval before warmupMs has passed since
    // establishment.
    sessionAgeMs < warmupMs -> tightMs
    healthyStreak >= healthyStreakForWide -> wideMs
    else -> tightMs
  }
}
