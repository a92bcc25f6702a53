/*
 * Closed set of reasons a pairing call can fail, carried inside TelegramPairResult.Failed so
 * callers can match on it exhaustively.
 */
package com.veldario.vpn.core.network

sealed interface TelegramPairFailure {
  data object Unavailable : TelegramPairFailure

  data object NotFound : TelegramPairFailure
  data object Unauthorized : TelegramPairFailure
  data object Blocked : TelegramPairFailure
  data object Expired : TelegramPairFailure
  data object NotApproved : TelegramPairFailure
  data object Closed : TelegramPairFailure
  /**
   * Only failure that carries data: the wait, in seconds, before retrying.
   */
  data class RateLimited(val retryAfterSeconds: Long) : TelegramPairFailure
  data object Transient : TelegramPairFailure
  data object BadResponse : TelegramPairFailure
}
