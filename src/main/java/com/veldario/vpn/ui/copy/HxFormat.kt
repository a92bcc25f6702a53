package com.veldario.vpn.ui.copy

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Locale-aware formatting for the VeldaRio voice. Numbers and short relative times follow the
 * ACTIVE language (Persian uses Persian digits; machine fragments can be kept LTR-isolated via [ltr]).
 */
object HxFormat {

    // --- digits -----------------------------------------------------------------------------------

    /** Replace Latin digits in [text] with Persian digits (۰-۹) when [language] is Persian. */
    fun digits(text: String, language: AppLanguage): String {
        if (language != AppLanguage.Fa) return text
        val out = StringBuilder(text.length)
        for (i in text.indices) {
            val c = text[i]
            // Neighbours are checked in the original text, so '.', ',' and '%' convert only beside
            // ASCII digits; "1, 2" or a trailing '.' stays Latin.
            val prevDigit = i > 0 && isAsciiDigit(text[i - 1])
            val nextDigit = i + 1 < text.length && isAsciiDigit(text[i + 1])
            out.append(
                when {
                    // Char plus Int yields a Char, so '7' maps to the Persian digit seven.
                    isAsciiDigit(c) -> PERSIAN_ZERO + (c - '0')
                    c == '.' && prevDigit && nextDigit -> PERSIAN_DECIMAL // 50.5 -> ۵۰٫۵
                    c == ',' && prevDigit && nextDigit -> PERSIAN_THOUSANDS // 1,200 -> ۱٬۲۰۰
                    c == '%' && prevDigit -> PERSIAN_PERCENT // 72% -> ۷۲٪
                    else -> c
                },
            )
        }
        return out.toString()
    }

    /** Convert Persian and Arabic-Indic digits (and Persian separators) back to Latin. */
    fun toLatinDigits(text: String): String =
        buildString(text.length) {
            for (c in text) {
                when {
                    c in '۰'..'۹' -> append('0' + (c - '۰'))
                    c in '٠'..'٩' -> append('0' + (c - '٠'))
                    c == PERSIAN_DECIMAL -> append('.')
                    c == PERSIAN_THOUSANDS -> append(',')
                    else -> append(c)
                }
            }
        }

    // --- numbers & units --------------------------------------------------------------------------

    /** Thousands-grouped integer, rendered in the language's digit system. */
    fun number(value: Long, language: AppLanguage): String =
        digits(String.format(Locale.US, "%,d", value), language)

    /**
     * Decimal with up to [fractionDigits] places (clamped to 0..3), trailing zeros dropped.
     * Formatted in the `en-US` locale so the decimal separator is always `.` before [digits]
     * swaps it to Persian `٫` when needed.
     */
    fun decimal(value: Double, fractionDigits: Int, language: AppLanguage): String {
        // The ',' flag groups thousands: 1234.56 with 1 place gives "1,234.6" before trimming.
        val raw = String.format(Locale.US, "%,." + fractionDigits.coerceIn(0, 3) + "f", value)
        // Trim only when a '.' exists, or "100" would lose its zeros and become "1"; "4.50" gives
        // "4.5", "12.000" gives "12".
        val trimmed = if (raw.contains('.')) raw.trimEnd('0').trimEnd('.') else raw
        return digits(trimmed, language)
    }

    /** Percent from a 0..1 fraction: 0.72 → "72%" / "۷۲٪" (rounded to a whole percent). */
    fun percent(fraction: Double, language: AppLanguage): String = digits("${(fraction * 100).roundToLong()}%", language)

    /** Bytes → "X.Y GB" / "X.Y مگ" with a one-decimal precision that drops trailing zero.
     * Magnitude-based precision: drop the fraction at ≥100 in any unit —
     * "114.6 گیگ" → "۱۱۵ گیگ" — while keeping one decimal for small values like "4.5 GB". */
    fun dataSize(bytes: Long, language: AppLanguage): String {
        // Negative sizes clamp to 0 and render as "0 KB"; units here are 1024-based.
        val b = bytes.coerceAtLeast(0).toDouble()
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024
        val (value, unitFa, unitEn, places) = when {
            // The threshold tests the unrounded value, so 114.6 GB gets 0 places and shows "115
            // GB".
            b >= gb -> Quad(b / gb, "گیگ", "GB", if (b / gb >= 100) 0 else 1)
            b >= mb -> Quad(b / mb, "مگ", "MB", if (b / mb >= 100) 0 else 1)
            else -> Quad(b / kb, "کیلوبایت", "KB", 0)
        }
        val n = decimal(value, places, language)
        return if (language == AppLanguage.Fa) "$n $unitFa" else "$n $unitEn"
    }

    /** Bytes/second → "850 kbps" / "8.5 Mbps" style; [bytesPerSecond] is the raw rate. */
    fun speed(bytesPerSecond: Long, language: AppLanguage): String {
        // Rates use decimal units (1000), unlike dataSize; multiplying by 8.0 works in Double, so
        // no Long overflow. 106,250 B/s is 850,000 bits, shown as "850 kbps".
        val bits = bytesPerSecond.coerceAtLeast(0) * 8.0
        return if (bits >= 1_000_000) {
            // At 100 Mbps and above the fraction is dropped; 1,062,500 B/s gives "8.5 Mbps".
            val n = decimal(bits / 1_000_000, if (bits >= 100_000_000) 0 else 1, language)
            if (language == AppLanguage.Fa) "$n مگابیت" else "$n Mbps"
        } else {
            val n = decimal(bits / 1_000, 0, language)
            if (language == AppLanguage.Fa) "$n کیلوبیت" else "$n kbps"
        }
    }

    /** Latency: "42 ms" / "۴۲ میلی‌ثانیه". */
    fun latency(millis: Long, language: AppLanguage): String {
        val n = number(millis.coerceAtLeast(0), language)
        return if (language == AppLanguage.Fa) "$n میلی\u200cثانیه" else "$n ms"
    }

    /** Elapsed session time: "2:14:08" (always h:mm:ss or mm:ss), digits per language. */
    fun duration(millis: Long, language: AppLanguage): String {
        // Truncates to whole seconds; hours are neither padded nor capped, so 8,048,000 ms gives
        // "2:14:08" and 100 h gives "100:00:00".
        val total = millis.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        val raw = if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%02d:%02d", m, s)
        return digits(raw, language)
    }

    /** Calendar-day count: "3 days" / "۳ روز". */
    fun days(count: Long, language: AppLanguage): String {
        // Count is not clamped; abs() lets -1 take the singular, and Persian has no plural form.
        val n = number(count, language)
        return when {
            language == AppLanguage.Fa -> "$n روز"
            kotlin.math.abs(count) == 1L -> "$n day"
            else -> "$n days"
        }
    }

    /** Hour count: "24 hours" / "۲۴ ساعت". */
    fun hours(count: Long, language: AppLanguage): String {
        val n = number(count, language)
        return when {
            language == AppLanguage.Fa -> "$n ساعت"
            kotlin.math.abs(count) == 1L -> "$n hour"
            else -> "$n hours"
        }
    }

    // --- relative time ----------------------------------------------------------------------------

    /** Short relative age for a past/near age in millis: "just now" / "۳ دقیقه پیش" / "۲ ساعت پیش" /
     * "yesterday" / "۳ روز پیش". Caps at days (no months). */
    fun relative(ageMillis: Long, language: AppLanguage): String {
        // Future ages clamp to "just now"; each unit floors, so 119 minutes reads "1 h ago".
        val age = ageMillis.coerceAtLeast(0)
        val minutes = age / 60_000
        val hours = age / 3_600_000
        val days = age / 86_400_000
        val fa = language == AppLanguage.Fa
        return when {
            minutes < 1 -> if (fa) "همین حالا" else "just now"
            minutes < 60 -> if (fa) "${number(minutes, language)} دقیقه پیش" else "${number(minutes, language)} min ago"
            hours < 24 -> if (fa) "${number(hours, language)} ساعت پیش" else "${number(hours, language)} h ago"
            // This counts elapsed 24-hour blocks, not calendar days: 24 to 47 hours reads
            // "yesterday".
            days < 2 -> if (fa) "دیروز" else "yesterday"
            else -> if (fa) "${number(days, language)} روز پیش" else "${number(days, language)} days ago"
        }
    }

    // --- joining ----------------------------------------------------------------------------------

    /** Join non-blank metrics with the language's separator: " · " (EN) / "، " (FA). */
    fun join(parts: List<String>, language: AppLanguage): String = parts.filter { it.isNotBlank() }
        .joinToString(if (language == AppLanguage.Fa) "، " else " · ")

    /** Wrap a Latin/mixed machine fragment (host, UUID, URL) so it renders inside an RTL
     * line without reordering: LRI … PDI. Applied regardless of language. */
    fun ltr(machine: String): String = "$LRI$machine$PDI"

    // --- private ----------------------------------------------------------------------------------

    private fun isAsciiDigit(c: Char): Boolean = c in '0'..'9'

    /**
     * Exists only so dataSize can destructure its four values in one branch.
     */
    private data class Quad(val value: Double, val fa: String, val en: String, val places: Int)

    private const val PERSIAN_ZERO = '\u06f0'
    private const val PERSIAN_DECIMAL = '\u066b'
    private const val PERSIAN_THOUSANDS = '\u066c'
    private const val PERSIAN_PERCENT = '\u066a'
    /**
     * Unicode bidi isolates: LRI opens a left-to-right run and PDI closes it.
     */
    private const val LRI = '\u2066'
    private const val PDI = '\u2069'
}
