/*
 * Ticket returned by request; toString prints only expiresInSeconds, keeping code, secret and
 * payload out of logs.
 */
package com.veldario.vpn.core.network

class TelegramPairTicket(
  val code: String,
  val displayCode: String,
  val secret: String,
  val startPayload: String,
  val expiresInSeconds: Long,
) {
  override fun toString(): String =
    "TelegramPairTicket(code=[redacted], secret=[redacted], expiresInSeconds=$expiresInSeconds)"
}
