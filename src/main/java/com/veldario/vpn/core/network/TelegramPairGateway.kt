/*
 * Pairing calls behind one interface: request issues a ticket, then status, consume and cancel
 * each take a code and secret; revokeSession needs only a token.
 */
package com.veldario.vpn.core.network

interface TelegramPairGateway {
  suspend fun request(): TelegramPairResult<TelegramPairTicket>
  suspend fun status(code: String, secret: String): TelegramPairResult<TelegramPairStatus>
  suspend fun consume(code: String, secret: String): TelegramPairResult<TelegramPairSession>
  suspend fun cancel(code: String, secret: String): TelegramPairResult<TelegramPairStatus>
  suspend fun revokeSession(token: String): TelegramPairResult<Unit>
}
