package com.veldario.vpn.core.vpn

/**
 * Sliding window of recent probe outcomes.
 *
 * Records the last [capacity] outcomes so a caller can react to a trend of failures
 * rather than a single one.
 */
class VpnProbeWindow(private val capacity: Int) {
  /**
   * True marks a failed probe, with the oldest outcome at the front.
   */
  private val outcomes = ArrayDeque<Boolean>()

  /** Records one probe outcome, dropping the oldest once the window is full. */
  fun record(failed: Boolean) {
    outcomes.addLast(failed)
    // Trimming after each add keeps at most capacity outcomes.
    while (outcomes.size > capacity) outcomes.removeFirst()
  }

  /** Number of failed probes currently in the window. */
  fun failures(): Int = outcomes.count { it }

  /** Number of probes currently in the window (≤ [capacity]). */
  fun size(): Int = outcomes.size

  /** Clears the window. */
  fun reset() = outcomes.clear()

  /**
   * `true` once there are at least [minFailures] failed probes in the window.
   */
  fun failureRatioTripped(minFailures: Int): Boolean = failures() >= minFailures
}
