/*
 * Holds the fixed string tags that UI code attaches to the app root, navigation bar, tabs,
 * screens, sheets and dialogs so that UI tests can locate those nodes, plus a helper that derives
 * a tag from a navigation route. Lookups match the string value, not the constant name, so a
 * constant can be renamed freely but changing a value breaks every test that uses it. As a worked
 * example, route("report-details/{id}") becomes "report-details_{id}", then "report-details_id",
 * then "report_details_id", and returns "route_report_details_id".
 */
package com.veldario.vpn.ui.design

/**
 * Test tags for the app's structure, screens, sheets and dialogs.
 */
object HxTags {
    // ── Structure ────────────────────────────────────────────────────────────
    const val AppRoot = "app_root"
    const val Splash = "app_splash"
    /**
     * The value "nav_bar" does not follow the constant's name; tests search for the value.
     */
    const val BottomBar = "nav_bar"
    const val TabConnect = "tab_connect"
    const val TabLocations = "tab_locations"
    const val TabAccount = "tab_account"
    const val NavBack = "nav_back"
    const val Snackbar = "app_snackbar"

    // ── Screens ────────────────────────────────────────────────────────────────
    const val ScreenConnect = "screen_connect"
    /**
     * Every value in this object is distinct. None of them starts with "route_", so tags built by
     * route cannot clash with these constants.
     */
    const val ScreenLocations = "screen_locations"
    const val ScreenAccount = "screen_account"
    const val ScreenOnboarding = "screen_onboarding"
    const val ScreenSettings = "screen_settings"
    const val ScreenHelp = "screen_help"
    const val ScreenAbout = "screen_about"
    const val ScreenRenew = "screen_renew"
    const val ScreenReport = "screen_report"
    const val ScreenLanguage = "screen_language"
    const val ScreenSignIn = "screen_sign_in"
    const val ScreenUpdateRequired = "screen_update_required"
    const val ScreenRootBlocked = "screen_root_blocked"
    const val ScreenWelcome = "screen_welcome"
    const val ScreenReportDetails = "screen_report_details"
    const val ScreenNotifications = "screen_notifications"
    /**
     * This differs from ScreenNotifications by a single letter, in both the name and the value.
     */
    const val ScreenNotification = "screen_notification"
    const val ScreenCountry = "screen_country"
    const val ScreenSubscriptions = "screen_subscriptions"
    const val ScreenWallet = "screen_wallet"
    const val ScreenStore = "screen_store"
    const val ScreenStoreOrder = "screen_store_order"
    /**
     * Listed among the screens, but its value uses the "sheet_" prefix.
     */
    const val SheetGift = "sheet_gift"
    const val ScreenInvite = "screen_invite"
    const val ScreenIranApps = "screen_iran_apps"
    const val ScreenSiteRules = "screen_site_rules"
    const val ScreenAdvanced = "screen_advanced"
    const val ScreenSupport = "screen_support"
    const val ScreenTicket = "screen_ticket"
    const val ScreenSupportInbox = "screen_support_inbox"
    const val ScreenSupportThread = "screen_support_thread"
    const val ScreenReportBug = "screen_report_bug"

    // ── Sheets ─────────────────────────────────────────────────────────────────
    const val SheetImport = "sheet_import"
    /**
     * This is separate from ScreenReport, ScreenReportDetails and ScreenReportBug, which each have
     * their own tag.
     */
    const val SheetReport = "sheet_report"
    const val SheetSpeedTest = "sheet_speed_test"
    const val SheetRenewHandoff = "sheet_renew_handoff"
    const val SheetUpdate = "sheet_update"

    // ── Dialogs ─────────────────────────────────────────────────────────────────────
    const val DialogLogout = "dialog_logout"
    /**
     * The dialog tags share the "dialog_" prefix, matching the pattern of the other groups.
     */
    const val DialogDisclosure = "dialog_disclosure"
    const val DialogSignInLink = "dialog_sign_in_link"

    /** Tag for a navigation route: slashes and hyphens become underscores
     *  and the braces around route parameters are dropped. */
    fun route(route: String): String =
        "route_" + route.replace('/', '_').replace("{", "").replace("}", "").replace('-', '_')
}
