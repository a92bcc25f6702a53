package com.veldario.vpn.ui.locations

import androidx.compose.runtime.internal.StabilityInferred
import com.veldario.vpn.ui.copy.Copy

// Texts shown by the location list, in both languages.
@StabilityInferred(parameters = 1)
object LocationsV3Copy {
    /** Best row title. */
    val best: Copy = Copy(fa = "\u0628\u0647\u062a\u0631\u06cc\u0646", en = "Best")

    /** Shown once a country has been chosen. */
    val bestNow: Copy = Copy(fa = "\u0627\u0644\u0627\u0646: {country}", en = "Right now: {country}")

    /** Best row subtitle. */
    val bestSub: Copy = Copy(fa = "\u06a9\u0634\u0648\u0631\u06cc \u06a9\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u0634\u0628\u06a9\u0647 \u06a9\u0627\u0631 \u0645\u06cc\u200c\u06a9\u0646\u062f \u0631\u0627 \u062e\u0648\u062f\u0645\u0627\u0646 \u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u06cc\u200c\u06a9\u0646\u06cc\u0645", en = "We pick the country that works on this network")

    /** Shown when no country is chosen yet. */
    val bestLooking: Copy = Copy(fa = "\u062f\u0641\u0639\u0647\u0654 \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0645\u06cc\u200c\u06af\u0631\u062f\u06cc\u0645", en = "We look again on the next connect")

    /** The active-state chip. */
    val bestChosen: Copy = Copy(fa = "\u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647", en = "Chosen")

    /**
     * Title of the toggle that shows the flat per-route list, tied to LocationsUiState.showRoutes
     * and tagged LocationsV3Tags.ShowRoutes. Unlike bestNow, it has no {country} placeholder, so
     * it is shown as it stands.
     */
    val showRoutes: Copy = Copy(fa = "\u0646\u0645\u0627\u06cc\u0634 \u0647\u0645\u0647\u0654 \u0645\u0633\u06cc\u0631\u0647\u0627", en = "Show every route")

    /**
     * Subtitle under the show-routes toggle. Each language text stands alone and neither is built
     * from the other.
     */
    val showRoutesSub: Copy = Copy(fa = "\u0628\u0631\u0627\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u062f\u0633\u062a\u06cc \u06cc\u06a9 \u0645\u0633\u06cc\u0631 \u0645\u0634\u062e\u0635", en = "To pick one exact route by hand")

    /** Chip for a blocked route. */
    val routeBlocked: Copy = Copy(fa = "\u0628\u0633\u062a\u0647", en = "Blocked")
}
