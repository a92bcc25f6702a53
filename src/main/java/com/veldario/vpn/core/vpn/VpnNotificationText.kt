/*
 * Builds notification text: trims the label, uses the trimmed fallback if blank, redacts,
 * collapses whitespace, caps at 96 characters.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.network.VeldarioRedactor

internal object VpnNotificationText {
  private const val MAX_PUBLIC_TEXT_LENGTH = 96
  private val whitespace = Regex("\\s+")

  fun publicText(label: String, fallback: String): String {
    val safeFallback = fallback.trim()
    val candidate = label.trim().ifBlank { safeFallback }
    // A blank redacted result falls back to the trimmed fallback without redacting it.
    val redacted = VeldarioRedactor.redact(candidate)
      .replace(whitespace, " ")
      .trim()
      .ifBlank { safeFallback }
    return redacted.take(MAX_PUBLIC_TEXT_LENGTH)
  }
}
