/*
 * Failed is typed Nothing, so with out T it fits every result type.
 */
package com.veldario.vpn.core.network

sealed interface TelegramPairResult<out T> {
  data class Ok<T>(val value: T) : TelegramPairResult<T>
  data class Failed(val failure: TelegramPairFailure) : TelegramPairResult<Nothing>
}
