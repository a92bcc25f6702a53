package com.veldario.vpn.ui.globe

import com.veldario.vpn.ui.copy.Copy
import java.util.Locale
import kotlin.math.abs

/**
 * A city the globe can fly to: where it sits on Earth and how to label it.
 *
 * @property lon Longitude in degrees (east positive).
 * @property lat Latitude in degrees (north positive).
 * @property code IATA code shown on the route label (e.g. "FRA").
 * @property name Localized city name (Persian/English).
 */
public data class GlobeCity(
    val lon: Double,
    val lat: Double,
    val code: String,
    val name: Copy,
) {
    /** Unit vector on the sphere for this city. */
    public val vec: Vec3 get() = GlobeMath.vec(lon, lat)

    /** Formatted coordinates, e.g. "50.11°N 8.68°E". */
    val coordinates: String
        get() = String.format(
            Locale.ROOT,
            "%.2f°%s %.2f°%s",
            abs(lat),
            if (lat >= 0) "N" else "S",
            abs(lon),
            if (lon >= 0) "E" else "W",
        )
}
