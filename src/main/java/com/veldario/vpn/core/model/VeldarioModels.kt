package com.veldario.vpn.core.model

import com.veldario.vpn.core.security.MobileAuthTokenShape

// Blank values are returned trimmed; values that look like secrets, URLs, e-mails or card numbers are redacted.
internal fun String.safeDebugIdentifier(): String =
    trim().let { normalized ->
        if (normalized.isBlank() || !normalized.containsUnsafeDebugIdentifierMaterial()) normalized else "[redacted]"
    }

/**
 * Any single match redacts the whole string.
 */
private fun String.containsUnsafeDebugIdentifierMaterial(): Boolean =
    MobileAuthTokenShape.containsConfigMaterial(this) ||
        DEBUG_URL_SCHEME.containsMatchIn(this) ||
        DEBUG_EMAIL.containsMatchIn(this) ||
        DEBUG_SECRET_ASSIGNMENT.containsMatchIn(this) ||
        DEBUG_CARD_LIKE_NUMBER.containsMatchIn(this)

internal fun String?.isPresent(): Boolean = !isNullOrBlank()

// The same two helpers in call form, as some toString methods use them.
@JvmName("safeDebugIdentifierOf")
internal fun safeDebugIdentifier(value: String): String = value.safeDebugIdentifier()

@JvmName("isPresentOf")
internal fun isPresent(value: String?): Boolean = value.isPresent()

private val DEBUG_URL_SCHEME = Regex("""(?i)\b[a-z][a-z0-9+.-]*://""")
private val DEBUG_EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
/**
 * Needs = or : after the key, so "token=x" is redacted but "token" alone is not.
 */
private val DEBUG_SECRET_ASSIGNMENT =
    Regex("""(?i)\b(token|session|bearer|password|secret|hash|telegram_init_data|init_data|card|pan)\s*[=:]""")
/**
 * A run of 12 to 19 digits matches; a run of 20 or more never does.
 */
private val DEBUG_CARD_LIKE_NUMBER = Regex("""\b\d{12,19}\b""")
