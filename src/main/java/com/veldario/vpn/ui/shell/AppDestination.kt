/*
 * Defines a closed set of screen destinations: screens without arguments are singleton data
 * objects, and screens that need an identifier or optional value are data classes whose equality
 * depends on that value.
 */
package com.veldario.vpn.ui.shell

import androidx.compose.runtime.Immutable

/**
 * Declares destinations unchanging after construction, which lets Compose treat an equal
 * destination as unchanged and skip recomposition for it.
 */
@Immutable
sealed interface AppDestination {
    data object Connect : AppDestination
    data object Locations : AppDestination
    data object Account : AppDestination
    data object Report : AppDestination
    data object ReportDetails : AppDestination
    data object Notifications : AppDestination
    data class Notification(val id: String) : AppDestination
    data class Country(val code: String) : AppDestination
    data object Subscriptions : AppDestination
    data class SubscriptionDetail(val subscriptionId: String) : AppDestination
    /**
     * With the default, Renew() equals Renew(null), so every renew destination without a
     * subscription is one value, while each given id makes a distinct destination.
     */
    data class Renew(val subscriptionId: String? = null) : AppDestination
    data object Wallet : AppDestination
    data object Store : AppDestination
    data class StoreOrder(val id: String) : AppDestination
    data object Invite : AppDestination
    data object Settings : AppDestination
    data object IranApps : AppDestination
    data object SiteRules : AppDestination
    data object AdvancedSettings : AppDestination
    data object Help : AppDestination
    data object Support : AppDestination
    data class Ticket(val id: String) : AppDestination
    data object SupportInbox : AppDestination
    data class SupportThread(val id: String) : AppDestination
    data object ReportBug : AppDestination
    data object About : AppDestination
    data class Import(val link: String? = null) : AppDestination
    data object SpeedTest : AppDestination
    data class RenewHandoff(val subscriptionId: String? = null) : AppDestination
    data object Update : AppDestination
    data object Gift : AppDestination
}
