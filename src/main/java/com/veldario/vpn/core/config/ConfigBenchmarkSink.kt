package com.veldario.vpn.core.config

/**
 * Receives the findings of a benchmark run. Every callback does nothing by
 * default, so implementations override only what they store.
 */
interface ConfigBenchmarkSink {
  /** A raw probe result for one target. */
  fun recordProbe(target: BenchmarkTarget, latencyMs: Long?, reachableUnverified: Boolean, nowMillis: Long) {}

  /** A latency-only edge ping (see [ConfigProbe.measureEdgeConnectMs]). */
  fun recordEdgePing(target: BenchmarkTarget, edgeMs: Long, nowMillis: Long) {}

  /** A throughput sample (see [ConfigProbe.measureThroughput]). */
  fun recordThroughput(target: BenchmarkTarget, sample: ThroughputSample, nowMillis: Long) {}
}
