/*
 * Turns messages that may contain sensitive values into short single-line UI text, and formats
 * timestamps for Persian display. uiSafeDisplayText trims the text, redacts it, collapses
 * whitespace and caps it at 240 characters, using the fallback when nothing is left.
 * formatPersianTimestamp runs that first, then tries instant, offset and plain-date parsing, and
 * converts ASCII digits to Persian ones.
 */
package com.veldario.vpn.ui.components

import com.veldario.vpn.core.network.VeldarioRedactor
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

fun uiSafeDisplayText(
    message: String?,
    fallback: String,
): String {
    val normalized = message
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: return fallback
    // Redaction runs on the full trimmed message, before whitespace is collapsed and the text is
    // cut to the length limit.
    val redacted = VeldarioRedactor.redact(normalized)
        .replace(Regex("""\s+"""), " ")
        .trim()
        .take(MAX_UI_SAFE_MESSAGE_LENGTH)
    return redacted.ifBlank { fallback }
}

/** The same as [uiSafeDisplayText], called on the message itself. */
@JvmName("uiSafeDisplayTextOf")
fun String?.uiSafeDisplayText(fallback: String): String = uiSafeDisplayText(this, fallback)

fun formatPersianTimestamp(
    message: String?,
    fallback: String = "نامشخص",
): String {
    val safeValue = uiSafeDisplayText(message, fallback)
    // This compares by value, so a message whose text equals the fallback is also returned
    // unchanged.
    if (safeValue == fallback) return fallback
    // Text that parses as no timestamp only has its digits converted, so "v2" becomes "v۲".
    return formatIsoTimestamp(safeValue) ?: safeValue.toPersianDigits()
}

private fun formatIsoTimestamp(value: String): String? {
    // Inputs with an offset are rendered in UTC by the formatter. A value is tried as a plain date
    // only when both instant parses fail.
    parseInstant(value)?.let { instant ->
        return PUBLIC_TIMESTAMP_FORMATTER.format(instant).toPersianDigits()
    }
    parseLocalDate(value)?.let { date ->
        return PUBLIC_DATE_FORMATTER.format(date).toPersianDigits()
    }
    return null
}

private fun parseInstant(value: String): Instant? {
    return runCatching { Instant.parse(value) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
}

private fun parseLocalDate(value: String): LocalDate? {
    return runCatching { LocalDate.parse(value) }.getOrNull()
}

/**
 * Only ASCII 0–9 are mapped. Every other character, including digits from other scripts, passes
 * through unchanged.
 */
fun String.toPersianDigits(): String = map { char ->
    when (char) {
        '0' -> '۰'
        '1' -> '۱'
        '2' -> '۲'
        '3' -> '۳'
        '4' -> '۴'
        '5' -> '۵'
        '6' -> '۶'
        '7' -> '۷'
        '8' -> '۸'
        '9' -> '۹'
        else -> char
    }
}.joinToString("")

/**
 * Locale.US keeps the formatter's digits ASCII so that toPersianDigits can convert them
 * afterwards.
 */
private val PUBLIC_TIMESTAMP_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy/MM/dd، HH:mm 'UTC'", Locale.US)
        .withZone(ZoneOffset.UTC)

private val PUBLIC_DATE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.US)

private const val MAX_UI_SAFE_MESSAGE_LENGTH = 240
