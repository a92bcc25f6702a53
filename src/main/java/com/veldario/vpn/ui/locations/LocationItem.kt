package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone
import java.util.Locale

/**
 * One selectable place for the catalog.
 *
 * [countryCode] is kept raw: it's the key the row is identified by, never a rendered word.
 * [hasDetail] is false for rows without a country code.
 */
@Immutable
data class LocationItem(
    val countryCode: String,
    val name: Copy,
    val grade: LatencyGrade,
    val pingMillis: Long?,
    val available: Boolean,
    val favorite: Boolean,
    val link: LocationLink,
    val bestSubscriptionId: String,
    val routes: List<RouteItem>,
    /** When the user last used this location; defaults to 0. */
    val lastUsedAtMillis: Long = 0L,
) {
    /**
     * Computed on every read, so it always follows countryCode. A blank or unlisted code yields
     * Other.
     */
    val region: LocationRegion get() = LocationRegion.of(countryCode)

    /** Lowercase key; a blank country code maps to "other". */
    val key: String
        get() = countryCode.ifBlank { "other" }.lowercase(Locale.US)

    /**
     * Whitespace-only codes count as blank too, so they get no detail, just as key maps them to
     * "other".
     */
    val hasDetail: Boolean get() = countryCode.isNotBlank()

    /** Row dot tone: an active link wins, then reachability. */
    val tone: HxTone
        get() = link.tone?.takeIf { link.active } ?: if (available) grade.tone else HxTone.Alert
}
