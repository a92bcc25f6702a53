package com.veldario.vpn.ui.settings

import androidx.compose.runtime.MutableState
import com.veldario.vpn.core.model.Subscription

/** Runs one route check for the selected subscription against the account's subscriptions and stores the result. */
internal suspend fun advancedSettingsRouteCheck(
    selected: Subscription,
    subscriptions: List<Subscription>,
    account: Set<String>,
    checkState: MutableState<RouteCheckUi>,
) {
    // Only subscriptions whose id appears in account are compared; selected is passed as given
    // either way.
    checkState.value = runRouteCheck(
        selected,
        subscriptions.filter { it.id in account },
    )
}
