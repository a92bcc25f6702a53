package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Stable

/**
 * Callbacks for the locations screens; every one defaults to a no-op.
 */
@Stable
class LocationsActions(
    val onSelectLocation: (LocationItem) -> Unit = {},
    val onOpenCountry: (String) -> Unit = {},
    val onToggleFavorite: (String) -> Unit = {},
    val onRunSpeedTest: () -> Unit = {},
    val onCancelSpeedTest: () -> Unit = {},
    val onAddSubscription: () -> Unit = {},
    val onRefreshSubscriptions: () -> Unit = {},
    val onRenew: () -> Unit = {},
    val onSwitchAccount: (String) -> Unit = {},
    val onRetry: () -> Unit = {},
    val onOpenNetworkSettings: () -> Unit = {},
    val onOpenHelp: () -> Unit = {},
    val onChooseBest: () -> Unit = {},
    val onShowRoutes: (Boolean) -> Unit = {},
    val onSelectRoute: (RouteItem) -> Unit = {},
)
