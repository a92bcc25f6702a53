package com.veldario.vpn.core.vpn

/**
 * Multi-target probe reduction.
 *
 * Pure helpers that reduce per-target delays to one verdict. A target whose delay is
 * outside `1..maxDelayMs` (0, negative, or over the ceiling) counts as failed.
 */
object VpnProbeQuorum {

  /**
   * The best (minimum) delay across [delays], or `-1` if every target failed
   * (all outside `1..maxDelayMs`).
   */
  fun bestDelay(delays: List<Long>, maxDelayMs: Long): Long =
    delays.filter { it in 1L..maxDelayMs }.minOrNull() ?: -1L

  /**
   * `true` when a majority of [delays] are unreachable.
   *
   * A delay is a success only when it falls in `1..maxDelayMs`; everything else is a
   * failure. The probe is judged down if more than half the targets failed. An empty
   * list is treated as down.
   */
  fun majorityUnreachable(delays: List<Long>, maxDelayMs: Long): Boolean {
    // An empty list counts as down rather than vacuously up.
    if (delays.isEmpty()) return true
    val failed = delays.count { it !in 1L..maxDelayMs }
    // A strict majority is needed: 2 of 4 failed is not down, but 3 of 4 is.
    return failed * 2 > delays.size
  }
}
