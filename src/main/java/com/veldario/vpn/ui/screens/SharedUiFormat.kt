package com.veldario.vpn.ui.screens

import com.veldario.vpn.core.model.ServiceActionResult
import com.veldario.vpn.ui.components.formatToman
import com.veldario.vpn.ui.components.uiSafeDisplayText

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ENGLISH_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd, HH:mm 'UTC'", Locale.US).withZone(ZoneOffset.UTC)
private val ENGLISH_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.US)

internal fun formatMoney(amount: Long, languageTag: String): String = if (languageTag == "fa") {
    formatToman(amount)
} else {
    "${"%,d".format(Locale.US, amount)} toman"
}

internal fun String?.formatEnglishTimestamp(fallback: String = "Unknown"): String {
    val raw = uiSafeDisplayText(this, fallback)
    // Text that reduces to the fallback skips parsing.
    if (raw == fallback) return fallback
    // Tries an instant, then an offset date-time, then a plain date. If none parse, the text is
    // shown unchanged.
    return runCatching { ENGLISH_TIMESTAMP_FORMATTER.format(Instant.parse(raw)) }
        .recoverCatching { ENGLISH_TIMESTAMP_FORMATTER.format(OffsetDateTime.parse(raw).toInstant()) }
        .recoverCatching { ENGLISH_DATE_FORMATTER.format(LocalDate.parse(raw)) }
        .getOrDefault(raw)
}

/**
 * Non-digits such as the minus sign pass through, e.g. -12 becomes "-۱۲".
 */
internal fun Int.toPersianDigits(): String = toString().map { digit ->
    when (digit) {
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
        else -> digit
    }
}.joinToString("")

/** The error's own message made safe for display, or [fallback] when it has none. */
fun uiSafeErrorMessage(error: Throwable, fallback: String): String = uiSafeDisplayText(error.message, fallback)

/** An import failure shown with the import's own [fallback] wording. */
fun importErrorMessage(error: Throwable, languageTag: String, fallback: String): String =
    uiSafeErrorMessage(error, fallback)

/** Snackbar line for a finished service action: "[action]: [message]"; a status code reads "done". */
fun serviceActionSnackbarMessage(languageTag: String, action: String, result: ServiceActionResult): String =
    "$action: " + uiSafeDisplayText(
        result.message?.takeUnless { STATUS_CODE.matches(it) },
        languageAwareText(languageTag, "انجام شد", "done"),
    )

private val STATUS_CODE = Regex("""[a-z]+(_[a-z]+)+""")

/** The VPN disclosure is shown until the user has accepted it once. */
fun vpnDisclosureRequired(accepted: Boolean): Boolean = !accepted

private val AUTH_EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

/** The trimmed, lower-cased address to send, or null when it is not an email address. */
fun authEmailForSubmit(input: String): String? =
    input.trim().lowercase(Locale.US).takeIf { AUTH_EMAIL.matches(it) }
