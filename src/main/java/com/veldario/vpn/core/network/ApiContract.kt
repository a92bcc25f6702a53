/*
 * Holds the server's endpoint paths and builds per-resource paths from them. Each builder sends
 * its id through pathSegment, which throws IllegalArgumentException for a blank id or one
 * MobileAuthTokenShape flags as config material. Any other id is percent-encoded so it stays a
 * single path segment.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.core.security.MobileAuthTokenShape
import java.nio.charset.StandardCharsets
import java.util.Locale

object ApiContract {
  const val PUBLIC_BOOTSTRAP = "/api/public/bootstrap"
  const val MOBILE_SESSION_TELEGRAM = "/api/v0/mobile/session/telegram"
  const val MOBILE_SESSION_EMAIL_LINK = "/api/v0/mobile/session/email-link"
  const val MOBILE_SESSION_EMAIL_VERIFY = "/api/v0/mobile/session/email/verify"
  const val MOBILE_SESSION_REVOKE = "/api/v0/mobile/session/revoke"
  const val ME = "/api/v0/me"
  const val SUBSCRIPTIONS = "/api/v0/subscriptions"
  const val IMPORT_SUBSCRIPTION = "/api/v0/subscriptions/import"
  const val CREATE_INVOICE = "/api/v0/invoices"
  const val WALLET_LEDGER = "/api/v0/wallet/ledger"
  const val NOTIFICATIONS = "/api/v0/notifications"
  const val NOTIFICATION_READ_STATE = "/api/v0/notifications/read-state"
  const val SUPPORT_TICKETS = "/api/v0/support/tickets"
  const val RESELLER_SUMMARY = "/api/v0/reseller/summary"
  const val APP_NOTIFICATIONS = "/api/v0/app/notifications"
  const val APP_ADS = "/api/v0/app/ads"
  const val APP_EVENTS = "/api/v0/app/events"
  const val APP_DIAGNOSTICS = "/api/v0/app/diagnostics"
  const val APP_BUG_REPORT = "/api/v0/app/bug-report"
  const val APP_CONFIG_SPEED = "/api/v0/app/config-speed"

  fun subscription(id: String): String =
    "$SUBSCRIPTIONS/${pathSegment(id)}"

  fun subscriptionConfig(id: String): String =
    "$SUBSCRIPTIONS/${pathSegment(id)}/config"

  fun vpnProfile(id: String): String =
    "$SUBSCRIPTIONS/${pathSegment(id)}/vpn-profile"

  fun refreshSubscription(id: String): String =
    "$SUBSCRIPTIONS/${pathSegment(id)}/refresh"

  fun stopSubscription(id: String): String =
    "$SUBSCRIPTIONS/${pathSegment(id)}/stop"

  fun invoice(id: String): String =
    "$CREATE_INVOICE/${pathSegment(id)}"

  fun payment(id: String): String =
    "/api/v0/payments/${pathSegment(id)}"

  fun paymentInstructions(id: String): String =
    "/api/v0/payments/${pathSegment(id)}/instructions"

  fun uploadReceipt(id: String): String =
    "/api/v0/payments/${pathSegment(id)}/receipt"

  fun supportTicketMessages(id: String): String =
    "$SUPPORT_TICKETS/${pathSegment(id)}/messages"

  /**
   * A null slug returns the legacy path unchanged; slug "my app" with leaf "events" gives
   * /api/v0/apps/my%20app/events.
   */
  fun telemetryPath(appSlug: String?, legacyPath: String, scopedLeaf: String): String =
    if (appSlug == null) legacyPath else "/api/v0/apps/${pathSegment(appSlug)}/$scopedLeaf"

  val TELEMETRY_APP_VERSION = "3.0.2-win"

  // Percent-encodes a single path segment; values that look like config material are rejected.
  private fun pathSegment(value: String): String {
    // Blank covers empty and whitespace-only ids, which would otherwise leave an empty segment in
    // the path.
    require(value.isNotBlank()) { "path segment is required" }
    require(!MobileAuthTokenShape.containsConfigMaterial(value)) { "path segment is invalid" }
    return buildString {
      // Bytes are encoded, not chars, so "é" (UTF-8 C3 A9) becomes %C3%A9; the 0xff mask turns
      // signed bytes into 0..255.
      value.toByteArray(StandardCharsets.UTF_8).forEach { byte ->
        val code = byte.toInt() and 0xff
        // Any byte above 0x7F maps to a char outside the unreserved set, so it is escaped rather
        // than appended raw.
        val char = code.toChar()
        if (char.isUnreservedPathChar()) {
          append(char)
        } else {
          append('%')
          // toString(16) drops leading zeros, so padStart keeps two digits: a tab (9) becomes %09
          // and '/' (47) becomes %2F.
          append(code.toString(16).uppercase(Locale.US).padStart(2, '0'))
        }
      }
    }
  }

  /**
   * Only letters, digits and - . _ ~ pass raw; escaping '/' keeps an id from adding extra path
   * segments.
   */
  private fun Char.isUnreservedPathChar(): Boolean =
    this in 'A'..'Z' ||
      this in 'a'..'z' ||
      this in '0'..'9' ||
      this == '-' ||
      this == '.' ||
      this == '_' ||
      this == '~'
}
