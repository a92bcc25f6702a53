/*
 * Test tag strings for the country-detail screen.
 */
package com.veldario.vpn.ui.locations

/** Test tags of the country-detail screen. */
internal object CountryDetailTags {
    const val Hero = "country_hero"
    const val Automatic = "country_automatic"
    /**
     * Builds a per-route tag by appending the subscription id; for example, id "abc" gives
     * "country_route_abc", so routes get distinct tags only when their ids differ.
     */
    fun route(subscriptionId: String) = "country_route_$subscriptionId"
    const val Favourite = "country_favourite"
    const val Unreachable = "country_unreachable"
    const val TrySmart = "country_try_smart"
    const val Lanes = "country_lanes"
    const val SpeedTest = "country_speed_test"
    const val Back = "country_back_to_locations"
    const val Skeleton = "country_skeleton"
}
