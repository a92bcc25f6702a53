package com.veldario.vpn.ui.design

import androidx.compose.ui.graphics.Color
import java.util.Locale

/**
 * Per-country tint palette.
 */
object HxFlagTint {
    /**
     * Returns the color pair for the given country code, or null for
     * null or unknown codes. "UK" is treated as "GB".
     */
    fun of(countryCode: String?): Pair<Color, Color>? {
        // Uppercasing with Locale.US keeps codes stable under locales such as Turkish, whose i/I
        // rules differ. Blank or unknown input misses the map and yields null.
        val key = countryCode?.trim()?.uppercase(Locale.US) ?: return null
        return tints[if (key == "UK") "GB" else key]
    }

    /**
     * Soft alpha for the tints.
     */
    const val ALPHA: Float = 0.24f

    /**
     * Keys must be uppercase two-letter codes, since lookups are uppercased. Colors are stored
     * fully opaque; the soft ALPHA is kept separate.
     */
    private val tints = mapOf(
        "DE" to (Color(0xFFDD0000) to Color(0xFFFFCE00)),
        "NL" to (Color(0xFFAE1C28) to Color(0xFF21468B)),
        "TR" to (Color(0xFFE30A17) to Color(0xFFFFFFFF)),
        "SE" to (Color(0xFF006AA7) to Color(0xFFFECC00)),
        "US" to (Color(0xFFB22234) to Color(0xFF3C3B6E)),
        "GB" to (Color(0xFFC8102E) to Color(0xFF012169)),
        "BE" to (Color(0xFFFDDA24) to Color(0xFFEF3340)),
        "IT" to (Color(0xFF009246) to Color(0xFFCE2B37)),
        "AL" to (Color(0xFFE41E20) to Color(0xFF2B2B2B)),
        "AM" to (Color(0xFFD90012) to Color(0xFFF2A800)),
        "FR" to (Color(0xFF0055A4) to Color(0xFFEF4135)),
        "ES" to (Color(0xFFAA151B) to Color(0xFFF1BF00)),
        "CA" to (Color(0xFFD52B1E) to Color(0xFFFFFFFF)),
        "FI" to (Color(0xFF003580) to Color(0xFFFFFFFF)),
    )
}
