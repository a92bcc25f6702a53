package com.veldario.vpn.core.config

/** Latency probe, injected so app-level code can plug in its own measurement. */
interface ConfigProbe {
  /** True when the device already has an active VPN tunnel. */
  fun isVpnActive(): Boolean

  /** One sample of active round-trip latency for the config, or null on failure. */
  suspend fun measureLatency(configJson: String): Long?

  /** Reachability check for a host and port. Default: not reachable. */
  suspend fun measureReachability(host: String, port: Int): Boolean = false

  /** Connect time to a config's edge host, or null when not measured. Default: not measured. */
  suspend fun measureEdgeConnectMs(host: String, port: Int): Long? = null

  /** A throughput sample for the config; an empty sample when none was obtained. */
  suspend fun measureThroughput(configJson: String): ThroughputSample
}
