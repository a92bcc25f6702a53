/*
 * Session returned by consume; toString hides the token and omits both names.
 */
package com.veldario.vpn.core.network

class TelegramPairSession(
  val token: String,
  val username: String?,
  val firstName: String?,
) {
  override fun toString(): String =
    "TelegramPairSession(token=[redacted], usernamePresent=${username != null})"
}
