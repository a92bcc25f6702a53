package com.veldario.vpn.core.vpn

/**
 * Grades a probe round's delay and gates the degraded-failover streak.
 *
 * Pure — the ceilings are supplied by the caller.
 */
object VpnHealthGrader {

  fun classify(
    delayMs: Long,
    healthyCeilMs: Long,
    degradedCeilMs: Long,
  ): VpnHealthBand = when {
    // Without this check, a delay of 0 or -1 would fall under healthyCeilMs and grade HEALTHY.
    delayMs < 1L -> VpnHealthBand.DEAD
    delayMs <= healthyCeilMs -> VpnHealthBand.HEALTHY
    // Delays over degradedCeilMs grade DEAD, the same as no answer at all.
    delayMs <= degradedCeilMs -> VpnHealthBand.DEGRADED
    else -> VpnHealthBand.DEAD
  }

  /**
   * Should a degraded streak demote the active server to a sibling?
   *
   * True only when an untried sibling exists and at least [threshold] consecutive
   * degraded rounds have been seen.
   */
  fun shouldFailOverOnDegraded(
    degradedStreak: Int,
    threshold: Int,
    hasUntriedSibling: Boolean,
  ): Boolean = hasUntriedSibling && degradedStreak >= threshold
}
