package com.veldario.vpn.ui.shell

import java.net.URLEncoder

/**
 * Canonical route strings, derived from the [AppDestination] taxonomy. Single-valued segments are plain tokens,
 * multi-valued ones are parameters. The first three are the bottom tabs. Detail routes are prefixed by their owning tab.
 * Overlays are NOT routes ([ShellOverlay]), so they are absent here.
 */
object ShellRoute {

    // Tabs.
    const val CONNECT = "connect"
    const val LOCATIONS = "locations"
    const val ACCOUNT = "account"

    // Connect stack.
    const val REPORT = "connect/report"
    const val REPORT_DETAILS = "connect/report/details"
    const val NOTIFICATIONS = "connect/notifications"
    const val NOTIFICATION = "connect/notifications/{id}"

    // Locations stack.
    const val COUNTRY = "locations/country/{code}"

    // Account stack.
    const val SUBSCRIPTIONS = "account/subscriptions"
    const val RENEW = "account/renew"
    const val WALLET = "account/wallet"
    const val STORE = "account/store"
    const val STORE_ORDER = "account/store/order/{id}"
    const val INVITE = "account/invite"
    const val SETTINGS = "account/settings"
    const val IRAN_APPS = "account/settings/iran-apps"
    const val SITE_RULES = "account/settings/site-rules"
    const val ADVANCED = "account/settings/advanced"
    const val HELP = "account/help"
    const val SUPPORT = "account/help/support"
    const val TICKET = "account/help/ticket/{id}"
    const val REPORT_BUG = "account/help/report-bug"
    const val SUPPORT_INBOX = "account/help/support-inbox"
    const val SUPPORT_THREAD = "account/help/support-inbox/{id}"
    const val ABOUT = "account/about"

    // Nav arg keys.
    const val ARG_ID = "id"
    /**
     * These keys must match the {id} and {code} placeholders in the patterns above.
     */
    const val ARG_CODE = "code"

    /** The tab routes. */
    val tabs: List<String> = listOf(CONNECT, LOCATIONS, ACCOUNT)

    /** Every route. */
    val all: List<String> = listOf(
        CONNECT, LOCATIONS, ACCOUNT,
        REPORT, REPORT_DETAILS, NOTIFICATIONS, NOTIFICATION,
        COUNTRY,
        SUBSCRIPTIONS, RENEW, WALLET, STORE, STORE_ORDER, INVITE, SETTINGS, IRAN_APPS, ADVANCED, HELP, SUPPORT, TICKET, REPORT_BUG, ABOUT,
        SUPPORT_INBOX, SUPPORT_THREAD, SITE_RULES,
    )

    /**
     * Null is never a tab.
     */
    fun isTab(route: String?): Boolean = route in tabs

    /**
     * The tab that owns a route, judged by its prefix; null and unknown routes fall back to Connect.
     **/
    fun owningTab(route: String?): String = when {
        // Null is checked first so the startsWith calls below see a non-null string. Matching is
        // on the bare prefix, so any route beginning "locations" or "account" maps to that tab.
        route == null -> CONNECT
        route.startsWith("locations") -> LOCATIONS
        route.startsWith("account") -> ACCOUNT
        else -> CONNECT
    }

    /** Path-arg builders so opaque taxonomy ids/codes are percent-encoded, never raw-interpolated. */
    fun notification(id: String): String = "connect/notifications/${id.enc()}"
    /**
     * Uppercased before encoding, so "de" and "DE" yield the same route, "locations/country/DE".
     */
    fun country(code: String): String = "locations/country/${code.uppercase().enc()}"
    fun ticket(id: String): String = "account/help/ticket/${id.enc()}"
    fun supportThread(id: String): String = "account/help/support-inbox/${id.enc()}"
    fun storeOrder(id: String): String = "account/store/order/${id.enc()}"

    /**
     * URLEncoder form-encodes a space as "+", which a path segment would keep as a literal plus,
     * so it is rewritten. A real "+" is already "%2B" and is untouched. Example: "a b+c" becomes
     * "a+b%2Bc", then "a%20b%2Bc".
     */
    private fun String.enc(): String = URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")

    /**
     * The canonical route for a non-overlay [AppDestination]. Exhaustive, so a new taxonomy entry cannot compile without a route.
     * Overlays throw instead: they are not routes.
     */
    fun of(destination: AppDestination): String = when (destination) {
        // The overlay branches at the end throw IllegalStateException. They are exactly the
        // destinations ShellOverlay.of maps to non-null, so check that first.
        AppDestination.Connect -> CONNECT
        AppDestination.Locations -> LOCATIONS
        AppDestination.Account -> ACCOUNT
        AppDestination.Report -> REPORT
        AppDestination.ReportDetails -> REPORT_DETAILS
        AppDestination.Notifications -> NOTIFICATIONS
        is AppDestination.Notification -> notification(destination.id)
        is AppDestination.Country -> country(destination.code)
        AppDestination.Subscriptions -> SUBSCRIPTIONS
        is AppDestination.SubscriptionDetail -> SUBSCRIPTIONS
        is AppDestination.Renew -> RENEW
        AppDestination.Wallet -> WALLET
        AppDestination.Store -> STORE
        is AppDestination.StoreOrder -> storeOrder(destination.id)
        AppDestination.Invite -> INVITE
        AppDestination.Settings -> SETTINGS
        AppDestination.IranApps -> IRAN_APPS
        AppDestination.SiteRules -> SITE_RULES
        AppDestination.AdvancedSettings -> ADVANCED
        AppDestination.Help -> HELP
        AppDestination.Support -> SUPPORT
        is AppDestination.Ticket -> ticket(destination.id)
        AppDestination.ReportBug -> REPORT_BUG
        AppDestination.SupportInbox -> SUPPORT_INBOX
        is AppDestination.SupportThread -> supportThread(destination.id)
        AppDestination.About -> ABOUT
        is AppDestination.Import,
        AppDestination.SpeedTest,
        is AppDestination.RenewHandoff,
        AppDestination.Update,
        AppDestination.Gift -> error("$destination is an overlay, not a route")
    }
}
