/*
 * Turns country codes, flag emoji and free-text labels into Country values with English and
 * Persian names and a flag. resolve is the main entry point: it scans every source for a flag pair
 * via codeFromFlagEmoji, then for a keyword via keywordMatch. It passes any code found to byCode,
 * which checks NAMES, then DISPLAY_ONLY_NAMES, then falls back to a bare code. flagOf builds the
 * flag for every result.
 */
package com.veldario.vpn.core.config

import java.util.Locale

/**
 * Maps a country (ISO-3166 alpha-2 code, e.g. "DE"), an emoji flag ("🇩🇪") or a
 * keyword in free text to a [Country] with a two-letter code, English name,
 * Persian name and flag.
 */
object CountryResolver {

    /**
     * Returned by byCode and resolve when nothing usable is found; its flag is also the fallback
     * from flagOf.
     */
    val UNKNOWN = Country("", "Other", "سایر", "🌐")

    private val NAMES = mapOf(
        "DE" to ("Germany" to "آلمان"),
        "NL" to ("Netherlands" to "هلند"),
        "US" to ("United States" to "آمریکا"),
        "GB" to ("United Kingdom" to "بریتانیا"),
        "FR" to ("France" to "فرانسه"),
        "TR" to ("Türkiye" to "ترکیه"),
        "AE" to ("UAE" to "امارات"),
        "PL" to ("Poland" to "لهستان"),
        "SE" to ("Sweden" to "سوئد"),
        "FI" to ("Finland" to "فنلاند"),
        "CH" to ("Switzerland" to "سوئیس"),
        "AT" to ("Austria" to "اتریش"),
        "LU" to ("Luxembourg" to "لوکزامبورگ"),
        "IT" to ("Italy" to "ایتالیا"),
        "ES" to ("Spain" to "اسپانیا"),
        "PT" to ("Portugal" to "پرتغال"),
        "CA" to ("Canada" to "کانادا"),
        "SG" to ("Singapore" to "سنگاپور"),
        "JP" to ("Japan" to "ژاپن"),
        "HK" to ("Hong Kong" to "هنگ\u200cکنگ"),
        "IN" to ("India" to "هند"),
        "RU" to ("Russia" to "روسیه"),
        "IR" to ("Iran" to "ایران"),
        "AM" to ("Armenia" to "ارمنستان"),
        "GE" to ("Georgia" to "گرجستان"),
        "AZ" to ("Azerbaijan" to "آذربایجان"),
        "RO" to ("Romania" to "رومانی"),
        "CZ" to ("Czechia" to "چک"),
        "DK" to ("Denmark" to "دانمارک"),
        "NO" to ("Norway" to "نروژ"),
        "BE" to ("Belgium" to "بلژیک"),
        "IE" to ("Ireland" to "ایرلند"),
        "EE" to ("Estonia" to "استونی"),
        "LV" to ("Latvia" to "لتونی"),
        "LT" to ("Lithuania" to "لیتوانی"),
        "UA" to ("Ukraine" to "اوکراین"),
        "KZ" to ("Kazakhstan" to "قزاقستان"),
        "AU" to ("Australia" to "استرالیا"),
        "BR" to ("Brazil" to "برزیل"),
        "MX" to ("Mexico" to "مکزیک"),
        "KR" to ("South Korea" to "کره جنوبی"),
        "CN" to ("China" to "چین"),
        "QA" to ("Qatar" to "قطر"),
        "OM" to ("Oman" to "عمان"),
        "SA" to ("Saudi Arabia" to "عربستان"),
    )

    // Extra display names and flags. Kept separate from NAMES, which alone
    // feeds KEYWORDS, so these countries are never matched from free text.
    private val DISPLAY_ONLY_NAMES = mapOf(
        "AL" to ("Albania" to "آلبانی"),
        "BH" to ("Bahrain" to "بحرین"),
        "KW" to ("Kuwait" to "کویت"),
        "IQ" to ("Iraq" to "عراق"),
        "IL" to ("Israel" to "اسرائیل"),
        "JO" to ("Jordan" to "اردن"),
        "LB" to ("Lebanon" to "لبنان"),
        "HU" to ("Hungary" to "مجارستان"),
        "BG" to ("Bulgaria" to "بلغارستان"),
        "GR" to ("Greece" to "یونان"),
        "RS" to ("Serbia" to "صربستان"),
        "SK" to ("Slovakia" to "اسلواکی"),
        "SI" to ("Slovenia" to "اسلوونی"),
        "HR" to ("Croatia" to "کرواسی"),
        "IS" to ("Iceland" to "ایسلند"),
        "MD" to ("Moldova" to "مولداوی"),
        "BY" to ("Belarus" to "بلاروس"),
        "CY" to ("Cyprus" to "قبرس"),
        "TW" to ("Taiwan" to "تایوان"),
        "MY" to ("Malaysia" to "مالزی"),
        "TH" to ("Thailand" to "تایلند"),
        "VN" to ("Vietnam" to "ویتنام"),
        "ID" to ("Indonesia" to "اندونزی"),
        "PH" to ("Philippines" to "فیلیپین"),
        "PK" to ("Pakistan" to "پاکستان"),
        "UZ" to ("Uzbekistan" to "ازبکستان"),
        "KG" to ("Kyrgyzstan" to "قرقیزستان"),
        "TJ" to ("Tajikistan" to "تاجیکستان"),
        "TM" to ("Turkmenistan" to "ترکمنستان"),
        "AF" to ("Afghanistan" to "افغانستان"),
        "AR" to ("Argentina" to "آرژانتین"),
        "CL" to ("Chile" to "شیلی"),
        "CO" to ("Colombia" to "کلمبیا"),
        "PE" to ("Peru" to "پرو"),
        "NZ" to ("New Zealand" to "نیوزیلند"),
    )

    /** Look up a country by code (e.g. "DE"), or [UNKNOWN] if the code is not usable. */
    fun byCode(code: String): Country {
        // Trims and uppercases, then rewrites a few nonstandard aliases, so " uk " becomes "GB"
        // and "usa" becomes "US".
        val cc = code.trim().uppercase(Locale.ROOT).let { raw ->
            when (raw) {
                "UK" -> "GB"
                "SP" -> "ES"
                "SW" -> "SE"
                "USA" -> "US"
                else -> raw
            }
        }
        // NAMES is checked before DISPLAY_ONLY_NAMES, so a code in both gets the NAMES entry.
        NAMES[cc]?.let { return Country(cc, it.first, it.second, flagOf(cc)) }
        DISPLAY_ONLY_NAMES[cc]?.let { return Country(cc, it.first, it.second, flagOf(cc)) }
        // Any other valid 2-letter code gets its flag and the code itself as
        // both names.
        if (cc.length == 2 && cc.all { it in 'A'..'Z' }) {
            // For example, "ZZ" gives Country("ZZ", "ZZ", "ZZ", flagOf("ZZ")), while "XYZ" or "D1"
            // fall through to UNKNOWN.
            return Country(cc, cc, cc, flagOf(cc))
        }
        return UNKNOWN
    }

    /** Regional-indicator flag emoji for an ISO-3166 alpha-2 code, "🌐" if invalid. */
    fun flagOf(code: String): String {
        val cc = code.trim().uppercase(Locale.ROOT)
        // Only two ASCII letters are accepted, so the arithmetic below stays within the 26
        // regional indicator symbols.
        if (cc.length != 2 || !cc.all { it in 'A'..'Z' }) return UNKNOWN.flag
        return buildString {
            // Each letter maps to its regional indicator, so "DE" gives 0x1F1E6+3 followed by
            // 0x1F1E6+4, which renders as one flag.
            for (ch in cc) appendCodePoint(0x1F1E6 + (ch - 'A'))
        }
    }

    /** Extract an ISO code from a flag emoji present in [text], e.g. "🇩🇪" -> "DE". */
    fun codeFromFlagEmoji(text: String): String? {
        // Walks by code point because each regional indicator takes two chars. The first adjacent
        // pair of indicators wins, so "🇩🇪🇳🇱" yields "DE". A lone indicator is skipped. The pair is
        // not checked against any table; byCode handles unknown pairs.
        var i = 0
        val n = text.length
        while (i < n) {
            val cp = text.codePointAt(i)
            if (cp in 0x1F1E6..0x1F1FF) {
                val next = i + Character.charCount(cp)
                if (next < n) {
                    val cp2 = text.codePointAt(next)
                    if (cp2 in 0x1F1E6..0x1F1FF) {
                        val a = ('A' + (cp - 0x1F1E6)).toChar()
                        val b = ('A' + (cp2 - 0x1F1E6)).toChar()
                        return "$a$b"
                    }
                }
            }
            i += Character.charCount(cp)
        }
        return null
    }

    /**
     * Built once from NAMES (English lowercased, Persian as-is) plus aliases. A later put replaces
     * the value of an existing key, and insertion order is kept.
     */
    private val KEYWORDS = buildMap<String, String> {
        for ((code, names) in NAMES) {
            put(names.first.lowercase(Locale.ROOT), code)
            put(names.second, code)
        }
        put("usa", "US"); put("america", "US"); put("united states", "US"); put("us", "US")
        put("uk", "GB"); put("britain", "GB"); put("england", "GB"); put("london", "GB")
        put("sp", "ES"); put("sw", "SE")
        put("turkey", "TR"); put("turkiye", "TR"); put("istanbul", "TR")
        put("emirates", "AE"); put("dubai", "AE")
        put("portugal", "PT"); put("lisbon", "PT")
        put("frankfurt", "DE"); put("germany", "DE"); put("de", "DE")
        put("amsterdam", "NL"); put("holland", "NL"); put("netherland", "NL")
        put("luxembourg", "LU"); put("lux", "LU")
        put("hongkong", "HK")
        put("korea", "KR")
    }

    private fun keywordMatch(text: String): String? {
        // Keywords are tried by length, not by where they appear in the text, so "us to amsterdam"
        // resolves to NL. Keywords of equal length keep map order because the sort is stable.
        val hay = text.lowercase(Locale.ROOT)
        // Longest keywords first, matched only as whole words.
        for (kw in KEYWORDS.keys.sortedByDescending { it.length }) {
            // Only ASCII letters act as word characters here, so "us" does not match inside
            // "russia" but does match in "us1". Persian keywords have no such boundary and can
            // match inside a longer Persian word.
            val pattern = Regex("(?<![a-z])" + Regex.escape(kw) + "(?![a-z])")
            if (pattern.containsMatchIn(hay)) return KEYWORDS[kw]
        }
        return null
    }

    /** Resolve a country from any of the given text sources (priority: flags, then keywords). */
    fun resolve(vararg sources: String?): Country {
        // Null and blank sources are dropped; if none remain, UNKNOWN is returned.
        val texts = sources.filterNotNull().filter { it.isNotBlank() }
        // Every source is scanned for a flag before any keyword search, so resolve("x 🇩🇪",
        // "London") gives DE, not GB.
        for (t in texts) codeFromFlagEmoji(t)?.let { return byCode(it) }
        for (t in texts) keywordMatch(t)?.let { return byCode(it) }
        return UNKNOWN
    }
}
