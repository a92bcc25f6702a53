package com.veldario.vpn.ui.locations

import androidx.compose.runtime.internal.StabilityInferred

// Test tags for the location list.
@StabilityInferred(parameters = 1)
object LocationsV3Tags {
    /** The "Best" row. */
    const val Best: String = "locations_best"

    /** The routes row of a country; a blank code maps to "other". */
    fun routes(countryCode: String): String = "locations_routes_${countryCode.ifBlank { "other" }.lowercase()}"

    /** One route of a subscription. */
    fun route(subscriptionId: String): String = "locations_route_$subscriptionId"

    /** The show-routes toggle. */
    const val ShowRoutes: String = "locations_show_routes"
}
