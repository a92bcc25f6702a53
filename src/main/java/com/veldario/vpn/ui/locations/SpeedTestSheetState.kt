package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable

/** Everything needed to paint the sheet. */
@Immutable
data class SpeedTestSheetState(
    val progress: SpeedTestUi,
    /** Whether tests may run. */
    val allowed: Boolean,
    /** The connection may be metered. */
    val metered: Boolean = false,
    /** Route count, and the countries they cover. */
    val routeCount: Int = 0,
    val countryCount: Int = 0,
    val countries: List<SpeedTestCountry> = emptyList(),
    val fastest: SpeedTestCountry? = null,
)
