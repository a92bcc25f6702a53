package com.veldario.vpn.ui.copy

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Dates and times formatted per language.
 *
 * Persian uses the Solar Hijri calendar with Persian month names and digits; English uses the
 * Gregorian calendar. Everything here is a pure function over `(instant, language, zone)`.
 */
object HxDates {

    /** Solar Hijri month names. */
    private val PERSIAN_MONTHS = listOf(
        "فروردین", "اردیبهشت", "خرداد",
        "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر",
        "دی", "بهمن", "اسفند",
    )

    /**
     * Locale.US keeps month names and digits Latin whatever the device locale. Persian digits are
     * applied afterwards, only for Persian.
     */
    private val EN_DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    private val EN_DAY_MONTH = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

    /** Clock time (`HH:mm`), Persian digits in Persian. */
    fun clock(millis: Long, language: AppLanguage, zone: ZoneId): String =
        HxFormat.digits(at(millis, zone).format(CLOCK), language)

    /**
     * A calendar date with no time.
     *
     * The year is optional.
     */
    fun date(millis: Long, language: AppLanguage, zone: ZoneId, withYear: Boolean = true): String =
        date(at(millis, zone).toLocalDate(), language, withYear)

    fun date(day: LocalDate, language: AppLanguage, withYear: Boolean = true): String {
        if (language == AppLanguage.En) {
            return day.format(if (withYear) EN_DATE else EN_DAY_MONTH)
        }
        val (y, m, d) = jalali(day)
        val text = if (withYear) "$d ${PERSIAN_MONTHS[m - 1]} $y" else "$d ${PERSIAN_MONTHS[m - 1]}"
        return HxFormat.digits(text, language)
    }

    /** A full date with the year, followed by the clock time. */
    fun dateTime(millis: Long, language: AppLanguage, zone: ZoneId): String {
        val date = date(millis, language, zone, withYear = true)
        val time = clock(millis, language, zone)
        return withTime(date = date, time = time, language = language)
    }

    /**
     * A moment, relative to [nowMillis] where that helps.
     *
     * The same day gives the time alone, the day before a "yesterday" prefix; anything else gets a
     * date, with the year only when it differs from the current one.
     */
    fun stamp(
        millis: Long,
        nowMillis: Long,
        language: AppLanguage,
        zone: ZoneId,
    ): String {
        val day = at(millis, zone).toLocalDate()
        val today = at(nowMillis, zone).toLocalDate()
        val time = clock(millis, language, zone)
        return when {
            day == today -> time
            day == today.minusDays(1) ->
                withTime(
                    date = if (language == AppLanguage.Fa) "دیروز" else "Yesterday",
                    time = time,
                    language = language,
                )
            // Persian compares Solar Hijri years, which turn over in March, so two dates in one
            // Gregorian year can still fall in different years.
            sameYear(day, today, language) -> withTime(date(day, language, withYear = false), time, language)
            else -> withTime(date(day, language, withYear = true), time, language)
        }
    }

    /**
     * Parse the backend's string timestamps and format them for display.
     *
     * Returns null when the value is blank or cannot be read.
     */
    @Suppress("TooGenericExceptionCaught")
    fun backend(raw: String?, language: AppLanguage, zone: ZoneId): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // A full instant first (`…T…+00:00` / `…Z`), then a bare date.
        parseInstant(value)?.let { return dateTime(it, language, zone) }
        // Only the yyyy-MM-dd prefix is parsed, so date-times with no offset still show their
        // date. Unreadable text yields null.
        return runCatching { LocalDate.parse(value.take(10)) }
            .getOrNull()
            ?.let { date(it, language) }
    }

    fun parseInstant(value: String): Long? {
        val trimmed = value.trim()
        // Instant.parse is tried first. If it rejects the text, OffsetDateTime covers explicit
        // offsets such as +03:30, and null comes back when neither reads it.
        return runCatching {
            java.time.Instant.parse(trimmed).toEpochMilli()
        }.recoverCatching {
            OffsetDateTime.parse(trimmed).toInstant().toEpochMilli()
        }.getOrNull()
    }

    private fun at(millis: Long, zone: ZoneId): ZonedDateTime =
        java.time.Instant.ofEpochMilli(millis).atZone(zone)

    private fun sameYear(day: LocalDate, today: LocalDate, language: AppLanguage): Boolean =
        if (language == AppLanguage.Fa) jalali(day).first == jalali(today).first else day.year == today.year

    private fun withTime(date: String, time: String, language: AppLanguage): String =
        if (language == AppLanguage.Fa) "$date، $time" else "$date, $time"

    /**
     * Gregorian → Solar Hijri (Jalali), as (year, month, day), in pure integer arithmetic.
     */
    fun jalali(day: LocalDate): Triple<Int, Int, Int> {
        // For example, 2024-03-20 gives (1403, 1, 1).
        val gy = day.year
        val gm = day.monthValue
        val gd = day.dayOfMonth

        val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        // In January and February this year's leap day is still ahead, so leap days are counted
        // through gy - 1. From March on, gy2 includes gy.
        val gy2 = if (gm > 2) gy + 1 else gy

        var days = 355666 +
            (365 * gy) +
            ((gy2 + 3) / 4) -
            ((gy2 + 99) / 100) +
            ((gy2 + 399) / 400) +
            gd +
            gdm[gm - 1]

        // 12053 days is one 33-year cycle, 33 × 365 plus 8 leap days. 1461 below is 4 × 365 + 1.
        var jy = -1595 + (33 * (days / 12053))
        days %= 12053

        jy += 4 * (days / 1461)
        days %= 1461

        // The first year of each four-year block has 366 days, so days 0..365 stay in it. For
        // example, days = 366 moves to the next year with days = 0.
        if (days > 365) {
            jy += ((days - 1) / 365)
            days = (days - 1) % 365
        }

        val jm: Int
        val jd: Int
        // days is zero-based within the year. Months 1–6 have 31 days (186 = 6 × 31) and the rest
        // 30, so days = 186 gives month 7, day 1.
        if (days < 186) {
            jm = 1 + (days / 31)
            jd = 1 + (days % 31)
        } else {
            jm = 7 + ((days - 186) / 30)
            jd = 1 + ((days - 186) % 30)
        }
        return Triple(jy, jm, jd)
    }
}

/**
 * The ambient timezone preference. When none is provided it falls back to the device's default
 * zone; formatting here uses the zone itself.
 */
val LocalTimeZone: ProvidableCompositionLocal<ZoneId?> = staticCompositionLocalOf<ZoneId?> { null }

/**
 * A null LocalTimeZone means no zone was provided; the device default is then read again on every
 * access.
 */
@get:Composable
@get:ReadOnlyComposable
@get:JvmName("getCurrentTimeZone")
val currentTimeZone: ZoneId
    get() = LocalTimeZone.current ?: ZoneId.systemDefault()
