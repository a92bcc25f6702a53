package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable

/** State of the country-detail screen. */
@Immutable
data class CountryDetailState(
    /** The location shown; may be null. */
    val item: LocationItem?,
    val manualMode: Boolean,
    /** The suggested location, if any. */
    val smartChoice: LocationItem? = null,
    /** True while `item` is loading; renders the skeleton. */
    val loading: Boolean = false,
)
