package com.veldario.vpn.ui.shell

import com.veldario.vpn.brand.AppBrand

/**
 * The vals read AppBrand.current once, when this object is first used; the functions read it on
 * every call.
 */
object RenewHandoff {
  /** Whether the current brand has a bot for renewal deep links. */
  val available: Boolean = AppBrand.current.hasBot

  /** Telegram bot username for the native-app deep link. */
  val BOT_USERNAME: String? = AppBrand.current.botUsername

  /** Whether the current brand sends renewals to the shared service portal. */
  val hasWebPortal: Boolean = AppBrand.current.veldarioAccount

  /**
   * Web-portal URL.
   *
   * Brands with a platform account use the shared service portal; the others use the bot's web link.
   */
  val WEB_PORTAL: String? = if (hasWebPortal)
    "https://app.portal.example/services"
  else
    AppBrand.current.botWebUri()

  /** Deep link that opens the brand bot with the renewal payload for [subscriptionId]. */
  fun telegramUri(subscriptionId: String?): String? = AppBrand.current.botAppUri(renewPayload(subscriptionId))

  /** Bot `https://` fallback with the same payload. */
  fun httpsUri(subscriptionId: String?): String? = AppBrand.current.botWebUri(renewPayload(subscriptionId))

  fun webUri(): String? = WEB_PORTAL

  private fun renewPayload(subscriptionId: String?): String? {
    // Brands without renewal payloads get null whatever the id.
    if (!AppBrand.current.botRenewPayload) return null
    // Only a plain, non-zero numeric id is forwarded as the renewal payload.
    val id = subscriptionId?.trim()?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) && it.trimStart('0').isNotEmpty() }
    // " 0042 " gives "renew_0042" with leading zeros kept; "000", "12a" and blank give null.
    return id?.let { "renew_$it" }
  }
}
