package com.veldario.vpn.core.config

/**
 * Benchmark result for one config at one location.
 *
 * `reachable: true` with `latencyMs: null` means the config responded but
 * produced no measurable latency.
 */
data class ConfigBenchmark(
  val subscriptionId: String,
  val locationCode: String,
  val latencyMs: Long?,
  val reachable: Boolean,
  // True when [reachable] is an unverified signal rather than a confirmed
  // tunnel-level result.
  val reachableUnverified: Boolean = false,
  val downloadKbps: Long? = null,
  val uploadKbps: Long? = null,
)
