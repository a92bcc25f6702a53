package com.veldario.vpn.core.vpn

/**
 * App-path probe result. `Unknown` means "could not determine" (timeout,
 * socket error, unrelated reply) and is distinct from `Degraded`.
 */
enum class AppPathStatus {
  Healthy,
  /**
   * AppPathProbe never returns this, because every failure there maps to Unknown.
   */
  Degraded,
  Unknown,
}
