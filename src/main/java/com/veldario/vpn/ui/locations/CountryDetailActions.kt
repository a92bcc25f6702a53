package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Stable

/** Callbacks of the country-detail screen. */
@Stable
class CountryDetailActions(
    val onBack: () -> Unit = {},
    val onAutomatic: () -> Unit = {},
    val onSelectRoute: (RouteItem) -> Unit = {},
    val onToggleFavorite: (subscriptionId: String) -> Unit = {},
    val onTrySmart: (LocationItem) -> Unit = {},
    val onRunSpeedTest: () -> Unit = {},
    val onShareRoute: (RouteItem) -> Unit = {},
)
