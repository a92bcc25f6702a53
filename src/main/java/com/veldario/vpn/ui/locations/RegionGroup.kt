package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable

/**
 * A regional section: a region and its locations.
 */
@Immutable
data class RegionGroup(
    val region: LocationRegion,
    val items: List<LocationItem>,
)
