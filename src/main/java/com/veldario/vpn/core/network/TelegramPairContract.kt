package com.veldario.vpn.core.network

// Public pairing-wire constants only.
object TelegramPairContract {
  const val REQUEST: String = "/api/v0/mobile/session/pair/request"
  const val STATUS: String = "/api/v0/mobile/session/pair/status"
  const val CONSUME: String = "/api/v0/mobile/session/pair/consume"
  const val CANCEL: String = "/api/v0/mobile/session/pair/cancel"

  const val BOT_USERNAME: String = "sample_pair_bot"
  const val DISABLED_DETAIL: String = "mobile_pair_disabled"

  /**
   * isCode rejects the hyphenated grouped form, since codes allow only uppercase letters and
   * digits.
   */
  private val CODE = Regex("^[A-Z0-9]{8,32}$")
  private val SECRET = Regex("^[A-Za-z0-9_-]{32,128}$")

  // Start payload carries only web_<CODE>; the secret never appears.
  private val START_PAYLOAD = Regex("^web_[A-Z0-9]{8,32}$")

  // User-typed code: hyphen chunking is tolerated but the length bounds are kept.
  private val DISPLAY_CODE = Regex("^[A-Z0-9-]{8,48}$")

  fun isCode(value: String): Boolean = CODE.matches(value)
  fun isSecret(value: String): Boolean = SECRET.matches(value)
  fun isStartPayload(value: String): Boolean = START_PAYLOAD.matches(value)
  /**
   * A grouped 32-char code is 8 groups plus 7 hyphens (39 chars), within the 48 limit. Passing
   * here does not make a value a valid code.
   */
  fun isDisplayCode(value: String): Boolean = DISPLAY_CODE.matches(value)

  // Shows the code as hyphen-separated 4-char groups.
  fun groupedCode(code: String): String = code.chunked(4).joinToString("-")

  /**
   * Each builder returns null unless the payload matches START_PAYLOAD, so only web_ plus a code
   * reaches a URI or command.
   */
  fun telegramUri(startPayload: String): String? =
    startPayload.takeIf(::isStartPayload)?.let { "tg://resolve?domain=$BOT_USERNAME&start=$it" }

  fun approveUrl(startPayload: String): String? =
    startPayload.takeIf(::isStartPayload)?.let { "https://t.me/$BOT_USERNAME?start=$it" }

  fun startCommand(startPayload: String): String? =
    startPayload.takeIf(::isStartPayload)?.let { "/start $it" }
}
