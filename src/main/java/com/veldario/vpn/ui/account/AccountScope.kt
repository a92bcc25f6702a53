package com.veldario.vpn.ui.account

import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.screens.buildSubscriptionGroups
import com.veldario.vpn.ui.screens.canStartVpnForAccount
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.chosenProfile

/**
 * The subscription ids in the account scope of the chosen (else selected) profile's subscription,
 * or null when the dashboard isn't loaded, that subscription is unknown, or the scope is empty.
 */
fun VeldarioAppViewModel.accountScopeIds(): Set<String>? {
    val state = uiState ?: return null
    // A chosen profile with a null subscriptionId falls through to the selected profile's.
    val subscriptionId = chosenProfile?.subscriptionId ?: selectedProfile?.subscriptionId ?: return null
    if (state.subscriptions.none { it.id == subscriptionId }) return null
    val routeIds = accountRouteIds(subscriptionId)
    // The scope is returned only when at least one of its ids matches a loaded subscription.
    return if (state.subscriptions.any { it.id in routeIds }) routeIds else null
}

/** This account's own services, or the whole list when there is no account scope. */
fun VeldarioAppViewModel.inAccountScope(subscriptions: List<Subscription>): List<Subscription> {
    // A null scope means no filtering: every subscription passes.
    val scope = accountScopeIds() ?: return subscriptions
    return subscriptions.filter { it.id in scope }
}

/**
 * The first subscription of the first group outside the account scope that holds a usable
 * service (not expired, not out of data, and startable for the user), or null.
 */
fun VeldarioAppViewModel.switchAccountTarget(nowMillis: Long = System.currentTimeMillis()): String? {
    val state = uiState ?: return null
    // With no account scope there is nothing to switch away from, so there is no target.
    val scope = accountScopeIds() ?: return null
    // A group sharing even one id with the scope is skipped. The result is the group's first
    // subscription, even when a later one is the usable service.
    return buildSubscriptionGroups(state.subscriptions, state.subscriptionGroupKeys, state.subscriptionGroupNames)
        .asSequence()
        .filter { group -> group.subscriptions.none { it.id in scope } }
        .firstOrNull { group ->
            group.subscriptions.any { sub ->
                val s = ServiceSummary.from(sub, nowMillis)
                !s.expired && !s.outOfData && canStartVpnForAccount(state.user, sub)
            }
        }
        ?.subscriptions
        ?.firstOrNull()
        ?.id
}
