package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.copy.Copy
import java.util.Locale

/**
 * The region a place belongs to. [label] is a [Copy] like every other word on the rails.
 * Region is derived from the country code; a code not listed falls into [Other].
 *
 * Deliberately low-fidelity: a handful of region sets, not a continent database.
 */
enum class LocationRegion(val label: Copy) {
    Europe(LocationsCopy.regionEurope),
    MiddleEast(LocationsCopy.regionMiddleEast),
    Asia(LocationsCopy.regionAsia),
    Americas(LocationsCopy.regionAmericas),
    Oceania(LocationsCopy.regionOceania),
    Other(LocationsCopy.regionOther);

    companion object {
        private val EUROPE = setOf(
            "DE", "NL", "GB", "FR", "PL", "SE", "FI", "CH", "AT", "LU",
            "IT", "ES", "PT", "RO", "CZ", "DK", "NO", "BE", "AL", "IE",
            "EE", "LV", "LT", "UA", "RU", "HU", "BG", "GR", "RS", "SK",
            "SI", "HR", "IS", "MD", "BY", "CY",
        )
        private val MIDDLE_EAST = setOf(
            "TR", "AE", "QA", "OM", "SA", "BH", "KW",
            "IR", "IQ", "IL", "JO", "LB",
            "AM", "GE", "AZ",
        )
        private val ASIA = setOf(
            "SG", "JP", "HK", "IN", "KR", "CN", "KZ", "TW", "MY", "TH",
            "VN", "ID", "PH", "PK", "UZ", "KG", "TJ", "TM", "AF",
        )
        private val AMERICAS = setOf("US", "CA", "BR", "MX", "AR", "CL", "CO", "PE")
        private val OCEANIA = setOf("AU", "NZ")

        fun of(countryCode: String): LocationRegion {
            // Trimmed and upper-cased with Locale.US so " de" matches "DE" in any device locale. A
            // default-locale uppercase could turn "i" into a dotted capital under Turkish rules.
            val code = countryCode.trim().uppercase(Locale.US)
            // The sets share no code, so the order of these checks never changes the result. Blank
            // or unlisted codes fall to Other.
            return when (code) {
                in EUROPE -> Europe
                in MIDDLE_EAST -> MiddleEast
                in ASIA -> Asia
                in AMERICAS -> Americas
                in OCEANIA -> Oceania
                else -> Other
            }
        }
    }
}
