/*
 * Server-side status with remaining lifetime in seconds, null when absent.
 */
package com.veldario.vpn.core.network

data class TelegramPairStatus(
  val status: TelegramPairServerStatus,
  val expiresInSeconds: Long?,
)
