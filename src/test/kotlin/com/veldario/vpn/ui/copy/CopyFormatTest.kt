/*
 * Checks Copy's per-language strings with token filling, and the HxFormat and HxDates helpers for
 * digits, decimals, percents, durations and calendars in Persian and English. Persian output uses
 * Persian digits and separators, and English output uses Latin ones.
 */
package com.veldario.vpn.ui.copy

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

class CopyFormatTest {

    @Test
    fun `copy resolves per language and fills tokens in each language's digits`() {
        val copy = Copy("{n} روز مانده", "{n} days left")
        // A null tag falls back to Fa. The " EN-us" case shows tags are trimmed and matched
        // regardless of case and region.
        assertEquals(AppLanguage.Fa, AppLanguage.fromTag(null))
        assertEquals(AppLanguage.En, AppLanguage.fromTag(" EN-us"))
        assertEquals(AppLanguage.Fa, AppLanguage.fromTag("fa-IR"))
        // with fills the n token, and 1200 gets a grouping separator in each language's style.
        val filled = copy.with("n" to 1200)
        assertEquals("۱٬۲۰۰ روز مانده", filled.resolve(AppLanguage.fromTag("fa")))
        assertEquals("1,200 days left", filled.resolve(AppLanguage.fromTag("en")))
        // Without with, the placeholder is left as written.
        assertEquals("{n} days left", copy.resolve(AppLanguage.En))
    }

    @Test
    fun `numbers use Persian digits and separators only in Persian`() {
        assertEquals("۴٫۵", HxFormat.decimal(4.50, 1, AppLanguage.Fa))
        // 12.0 with one decimal place drops the trailing zero.
        assertEquals("12", HxFormat.decimal(12.0, 1, AppLanguage.En))
        assertEquals("۷۲٪", HxFormat.percent(0.72, AppLanguage.Fa))
        assertEquals("1, 2.", HxFormat.digits("1, 2.", AppLanguage.En))
        assertEquals("۱, ۲.", HxFormat.digits("1, 2.", AppLanguage.Fa))
        // 8_048_000 ms is 2 h 14 min 8 s. 65_999 ms is cut down to 1 min 5 s and shown with
        // two-digit minutes.
        assertEquals("2:14:08", HxFormat.duration(8_048_000, AppLanguage.En))
        assertEquals("۰۱:۰۵", HxFormat.duration(65_999, AppLanguage.Fa))
        assertEquals("12.5", HxFormat.toLatinDigits("۱۲٫۵"))
    }

    @Test
    fun `dates are Solar Hijri in Persian and Gregorian in English`() {
        val nowruz = LocalDate.of(2024, 3, 20)
        assertEquals("Mar 20, 2024", HxDates.date(nowruz, AppLanguage.En))
        assertEquals("۱ فروردین ۱۴۰۳", HxDates.date(nowruz, AppLanguage.Fa))
        // withYear = false leaves the year out of the Persian date.
        assertEquals("۲۹ اسفند", HxDates.date(nowruz.minusDays(1), AppLanguage.Fa, withYear = false))
    }
}
