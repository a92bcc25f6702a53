/*
 * Declares three plain enum constants, with no fields or behaviour attached.
 */
package com.veldario.vpn.core.vpn

enum class AdaptiveQuicAction {
  NONE,
  BLOCK_QUIC_REGEN,
  ESCALATE_FAILOVER,
}
