/*
 * Fixed tag strings name sidebar parts, and the two functions build per-route tags by appending
 * the route to a prefix.
 */
package com.veldario.vpn.desktop.ui

/** Stable automation anchors for the rail. */
object SidebarTags {
    const val Root = "desktop_sidebar"
    const val Status = "desktop_sidebar_status"
    const val Service = "desktop_sidebar_service"
    const val Bell = "desktop_sidebar_bell"
    const val Collapse = "desktop_sidebar_collapse"

    /**
     * For route "home" this gives "desktop_nav_home", and dot gives "desktop_nav_dot_home".
     */
    fun item(route: String) = "desktop_nav_$route"
    fun dot(route: String) = "desktop_nav_dot_$route"
}
