/*
 * Splits the AppDestination set into sheets and routes. of returns an overlay for the five sheet
 * destinations and null for every other one. The shown ShellRoute.of throws on those same five, so
 * the two functions must stay in step when a destination changes kind.
 */
package com.veldario.vpn.ui.shell

/**
 * The full-screen sheets that are shown as overlays instead of occupying the stack as routes.
 */
sealed interface ShellOverlay {
    data object Update : ShellOverlay
    data object SpeedTest : ShellOverlay
    data object Gift : ShellOverlay
    /**
     * Passes the subscription id through unchanged, null included; unlike ShellRoute's id paths,
     * it is not percent-encoded.
     */
    data class RenewHandoff(val subscriptionId: String?) : ShellOverlay
    /**
     * The link is copied as given and may be null.
     */
    data class Import(val link: String?) : ShellOverlay

    companion object {
        /**
         * The overlay an [AppDestination] renders in, or null for a destination that is a route.
         */
        fun of(destination: AppDestination): ShellOverlay? = when (destination) {
            is AppDestination.Import -> Import(destination.link)
            AppDestination.SpeedTest -> SpeedTest
            is AppDestination.RenewHandoff -> RenewHandoff(destination.subscriptionId)
            AppDestination.Update -> Update
            AppDestination.Gift -> Gift
            // With no else branch, a new AppDestination subtype must be listed here before this
            // compiles. Each destination in this group maps to null.
            AppDestination.Connect,
            AppDestination.Locations,
            AppDestination.Account,
            AppDestination.Report,
            AppDestination.ReportDetails,
            AppDestination.Notifications,
            is AppDestination.Notification,
            is AppDestination.Country,
            AppDestination.Subscriptions,
            is AppDestination.SubscriptionDetail,
            is AppDestination.Renew,
            AppDestination.Wallet,
            AppDestination.Store,
            is AppDestination.StoreOrder,
            AppDestination.Invite,
            AppDestination.Settings,
            AppDestination.IranApps,
            AppDestination.SiteRules,
            AppDestination.AdvancedSettings,
            AppDestination.Help,
            AppDestination.Support,
            is AppDestination.Ticket,
            AppDestination.ReportBug,
            AppDestination.SupportInbox,
            is AppDestination.SupportThread,
            AppDestination.About -> null
        }
    }
}
