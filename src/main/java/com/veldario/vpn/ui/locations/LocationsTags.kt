/*
 * Holds fixed string tags for the locations screen, plus functions that build per-country and
 * per-region tags. Each function lowercases a key and appends it to a fixed prefix.
 */
package com.veldario.vpn.ui.locations

object LocationsTags {
    const val SwitchAccount = "locations_switch_account"
    const val List = "locations_list"
    const val Search = "locations_search"
    const val SearchClear = "locations_search_clear"
    const val SmartChoice = "locations_smart"
    const val Recents = "locations_recents"
    const val Favourites = "locations_favourites"
    const val AddSubscription = "locations_add"
    const val SpeedTest = "locations_speed_test"
    const val UpdateSubscriptions = "locations_update_subscriptions"
    const val SpeedStrip = "locations_speed_strip"
    const val SpeedCancel = "locations_speed_cancel"
    const val OfflineBanner = "locations_offline"
    const val Skeleton = "locations_skeleton"
    const val Refresh = "locations_refresh"
    const val Renew = "locations_renew"
    const val Retry = "locations_retry"
    const val NetworkSettings = "locations_network_settings"
    const val Help = "locations_help"
    const val SearchEmpty = "locations_search_empty"
    const val Ordered = "locations_ordered"

    /**
     * A blank code is replaced by "other", so a blank code gives locations_row_other and "DE"
     * gives locations_row_de.
     */
    fun row(countryCode: String) = "locations_row_${countryCode.ifBlank { "other" }.lowercase()}"
    /**
     * Unlike row and star, a blank code is kept as it is here rather than replaced.
     */
    fun recent(countryCode: String) = "locations_recent_${countryCode.lowercase()}"
    /**
     * Follows the same blank-to-"other" rule as row.
     */
    fun star(countryCode: String) = "locations_star_${countryCode.ifBlank { "other" }.lowercase()}"
    /**
     * Like recent, a blank code is not replaced.
     */
    fun open(countryCode: String) = "locations_open_${countryCode.lowercase()}"
    /**
     * Uses the region's name, lowercased.
     */
    fun region(region: LocationRegion) = "locations_region_${region.name.lowercase()}"
}
