/*
 * Maps country codes to one anchor city each, giving its longitude, latitude, short code and
 * Persian/English name, and fixes the home and best-look viewing directions as vectors built by
 * GlobeMath.vec. The table is built once when the object first loads and is read-only afterwards.
 * Callers either pass a raw country code to of(), which normalizes it before the lookup, or read
 * codes to learn which keys exist. The "IR" entry reuses the TEHRAN instance, so the origin city
 * and Iran's anchor are the same object.
 */
package com.veldario.vpn.ui.globe

import com.veldario.vpn.ui.copy.Copy

/**
 * The globe gazetteer: one anchor city (with IATA code) per country, plus the home and
 * "best look" viewing presets.
 */
public object GlobeCities {
    /** App origin. */
    public val TEHRAN: GlobeCity =
        GlobeCity(lon = 51.39, lat = 35.69, code = "THR", name = Copy("تهران", "Tehran"))

    /** Home viewing target. */
    public val HOME: Vec3 = GlobeMath.vec(lon = 44.0, lat = 33.0)

    /** The preferred viewing direction. */
    public val BEST_LOOK: Vec3 = GlobeMath.vec(lon = 24.0, lat = 45.0)

    /** Anchor city per ISO country code. */
    private val CITIES: Map<String, GlobeCity> = mapOf(
        "DE" to GlobeCity(8.68, 50.11, "FRA", Copy("فرانکفورت", "Frankfurt")),
        "NL" to GlobeCity(4.9, 52.37, "AMS", Copy("آمستردام", "Amsterdam")),
        "TR" to GlobeCity(28.98, 41.01, "IST", Copy("استانبول", "Istanbul")),
        "SE" to GlobeCity(18.07, 59.33, "ARN", Copy("استکهلم", "Stockholm")),
        "US" to GlobeCity(-74.01, 40.71, "NYC", Copy("نیویورک", "New York")),
        "GB" to GlobeCity(-0.13, 51.51, "LON", Copy("لندن", "London")),
        "BE" to GlobeCity(4.35, 50.85, "BRU", Copy("بروکسل", "Brussels")),
        "IT" to GlobeCity(9.19, 45.46, "MIL", Copy("میلان", "Milan")),
        "AL" to GlobeCity(19.82, 41.33, "TIA", Copy("تیرانا", "Tirana")),
        "AM" to GlobeCity(44.51, 40.18, "EVN", Copy("ایروان", "Yerevan")),
        "FR" to GlobeCity(2.35, 48.86, "PAR", Copy("پاریس", "Paris")),
        "ES" to GlobeCity(-3.7, 40.42, "MAD", Copy("مادرید", "Madrid")),
        "CA" to GlobeCity(-79.38, 43.65, "YTO", Copy("تورنتو", "Toronto")),
        "FI" to GlobeCity(24.94, 60.17, "HEL", Copy("هلسینکی", "Helsinki")),
        "AE" to GlobeCity(55.27, 25.2, "DXB", Copy("دبی", "Dubai")),
        "PL" to GlobeCity(21.01, 52.23, "WAW", Copy("ورشو", "Warsaw")),
        "CH" to GlobeCity(8.54, 47.37, "ZRH", Copy("زوریخ", "Zurich")),
        "AT" to GlobeCity(16.37, 48.21, "VIE", Copy("وین", "Vienna")),
        "LU" to GlobeCity(6.13, 49.61, "LUX", Copy("لوکزامبورگ", "Luxembourg")),
        "PT" to GlobeCity(-9.14, 38.72, "LIS", Copy("لیسبون", "Lisbon")),
        "SG" to GlobeCity(103.82, 1.35, "SIN", Copy("سنگاپور", "Singapore")),
        "JP" to GlobeCity(139.69, 35.69, "TYO", Copy("توکیو", "Tokyo")),
        "HK" to GlobeCity(114.17, 22.32, "HKG", Copy("هنگ\u200cکنگ", "Hong Kong")),
        "IN" to GlobeCity(72.88, 19.08, "BOM", Copy("بمبئی", "Mumbai")),
        "RU" to GlobeCity(37.62, 55.76, "MOW", Copy("مسکو", "Moscow")),
        "GE" to GlobeCity(44.79, 41.72, "TBS", Copy("تفلیس", "Tbilisi")),
        "AZ" to GlobeCity(49.87, 40.41, "BAK", Copy("باکو", "Baku")),
        "RO" to GlobeCity(26.1, 44.43, "BUH", Copy("بخارست", "Bucharest")),
        "CZ" to GlobeCity(14.42, 50.08, "PRG", Copy("پراگ", "Prague")),
        "DK" to GlobeCity(12.57, 55.68, "CPH", Copy("کپنهاگ", "Copenhagen")),
        "NO" to GlobeCity(10.75, 59.91, "OSL", Copy("اسلو", "Oslo")),
        "IE" to GlobeCity(-6.26, 53.35, "DUB", Copy("دوبلین", "Dublin")),
        "EE" to GlobeCity(24.75, 59.44, "TLL", Copy("تالین", "Tallinn")),
        "LV" to GlobeCity(24.11, 56.95, "RIX", Copy("ریگا", "Riga")),
        "LT" to GlobeCity(25.28, 54.69, "VNO", Copy("ویلنیوس", "Vilnius")),
        "UA" to GlobeCity(30.52, 50.45, "IEV", Copy("کی\u200cیف", "Kyiv")),
        "KZ" to GlobeCity(76.89, 43.24, "ALA", Copy("آلماتی", "Almaty")),
        "AU" to GlobeCity(151.21, -33.87, "SYD", Copy("سیدنی", "Sydney")),
        "BR" to GlobeCity(-46.63, -23.55, "SAO", Copy("سائوپائولو", "São Paulo")),
        "MX" to GlobeCity(-99.13, 19.43, "MEX", Copy("مکزیکوسیتی", "Mexico City")),
        "KR" to GlobeCity(126.98, 37.57, "SEL", Copy("سئول", "Seoul")),
        "QA" to GlobeCity(51.53, 25.29, "DOH", Copy("دوحه", "Doha")),
        "OM" to GlobeCity(58.41, 23.59, "MCT", Copy("مسقط", "Muscat")),
        "SA" to GlobeCity(46.68, 24.71, "RUH", Copy("ریاض", "Riyadh")),
        "BH" to GlobeCity(50.59, 26.23, "BAH", Copy("منامه", "Manama")),
        "HU" to GlobeCity(19.04, 47.5, "BUD", Copy("بوداپست", "Budapest")),
        "BG" to GlobeCity(23.32, 42.7, "SOF", Copy("صوفیه", "Sofia")),
        "GR" to GlobeCity(23.73, 37.98, "ATH", Copy("آتن", "Athens")),
        "RS" to GlobeCity(20.46, 44.79, "BEG", Copy("بلگراد", "Belgrade")),
        "MD" to GlobeCity(28.86, 47.01, "KIV", Copy("کیشیناو", "Chisinau")),
        "CY" to GlobeCity(33.38, 35.19, "NIC", Copy("نیکوزیا", "Nicosia")),
        "IR" to TEHRAN,
    )

    /** The city for a connected country code, or null when it has no flight anchor. */
    public fun of(countryCode: String?): GlobeCity? {
        // A null code short-circuits to null before any string work, so callers can pass an
        // optional connected-country value straight through without checking it first.
        if (countryCode == null) return null
        // Surrounding whitespace is dropped and letters are uppercased so the key matches the
        // table's upper-case ISO keys. Kotlin's uppercase() is locale-invariant, so an "i" becomes
        // "I" even on a Turkish-locale device. For example, " de " becomes "DE" and finds
        // Frankfurt.
        val code = countryCode.trim().uppercase()
        // "UK" is not an ISO key, so it is rewritten to "GB" before the lookup. For example, "uk"
        // becomes "UK", then "GB", and returns London. Any code not in the table gets null from
        // the map, and callers must handle that as a country with no anchor.
        return CITIES[if (code == "UK") "GB" else code]
    }

    /** Country codes the globe can place. */
    public val codes: Set<String> get() = CITIES.keys
}
