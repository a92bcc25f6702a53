package com.veldario.vpn.core.config

import com.veldario.vpn.core.model.VpnProtocol

/** One candidate config as evaluated for a set of probe attempts. */
data class ConfigCandidate(
  val subscriptionId: String,
  val protocol: VpnProtocol,
  val pingMs: Long? = null,
  val reachable: Boolean = pingMs != null,
  /** 0.0..1.0 success rate from the config's attempt history; null = unknown. */
  val successRate: Double? = null,
  val attempts: Int = 0,
  /** True if this config just failed in the live tunnel. */
  val recentlyFailed: Boolean = false,
  /** Measured download throughput in kilobits per second; null until measured. */
  val throughputKbps: Long? = null,
  // How many samples [throughputKbps] is based on.
  val throughputSamples: Int = 0,
  /** Measured upload throughput in kilobits per second. */
  val uploadKbps: Long? = null,
  // True when this candidate's reachability evidence is unverified (see
  // [ConfigBenchmark.reachableUnverified]).
  val reachableUnverified: Boolean = false,
  // Latency jitter in milliseconds, if measured.
  val jitterMs: Long? = null,
  // Latency signal used for ranking; defaults to [pingMs].
  val rankingLatencyMs: Long? = pingMs,
  // ISP rank signal supplied by the caller.
  val ispRankKbps: Int? = null,
  // Marks a candidate kept only as a final fallback attempt.
  val lastResort: Boolean = false,
)
