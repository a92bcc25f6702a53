package com.veldario.vpn.ui.shell

/**
 * What the desktop shell treats as a selectable window, and what a given content route lives inside.
 *
 * Selectable windows are the ROOTS of each section; a rail item names one.
 */
object DesktopSections {
    const val SETTINGS = "account/settings"
    const val HELP = "account/help"

    val roots = listOf("connect", "locations", "account", SETTINGS, HELP)

    /**
     * Exact match only, so nested routes and null are not roots.
     */
    fun isRoot(route: String?): Boolean = route in roots

    /** The window a route lives in. Every route maps to one; unknown routes fall back to connect. */
    fun owning(route: String?): String = when {
        route == null -> "connect"
        // Settings and help routes also start with "account", so they must be matched before the
        // account prefix. "account/about" belongs to settings.
        route.startsWith(SETTINGS) || route == "account/about" -> SETTINGS
        route.startsWith(HELP) -> HELP
        route.startsWith("locations") -> "locations"
        route.startsWith("account") -> "account"
        else -> "connect"
    }

    /** The backstack form of an [AppDestination]. */
    fun routeOf(destination: AppDestination): String = ShellRoute.of(destination)
}
