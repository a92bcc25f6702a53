/*
 * Holds fixed string tags for parts of the desktop connect page, each starting with
 * desktop_connect so they stay apart from other surfaces' tags.
 */
package com.veldario.vpn.desktop.ui.pages

/** Semantics tags for the desktop connect surface. */
object ConnectPageTags {
    /**
     * Lookups by tag match the whole string, so renaming a value breaks any finder still using the
     * old text, and every value must stay distinct.
     */
    const val Page = "desktop_connect"
    const val Header = "desktop_connect_header"
    const val SidePanel = "desktop_connect_side"
    const val LocationCard = "desktop_connect_location"
    const val LiveCard = "desktop_connect_live"
    const val ServiceCard = "desktop_connect_service"
    /** Ended-state surface tags. */
    const val EndedCard = "desktop_connect_ended"
    const val EndedRenew = "desktop_connect_ended_renew"
    const val EndedSwitch = "desktop_connect_ended_switch"
    const val EndedWhy = "desktop_connect_ended_why"
    const val EndedCheckAgain = "desktop_connect_ended_check_again"
    const val EndedPayment = "desktop_connect_ended_payment"
    /** Problem-report prompt tags. */
    const val ProblemCard = "desktop_connect_problem"
    const val NetStatus = "desktop_connect_net_status"
    const val ProblemSend = "desktop_connect_problem_send"
    const val ProblemLater = "desktop_connect_problem_later"
    /**
     * These two carry no ended_ or problem_ infix, unlike the grouped tags above them.
     */
    const val QuickSwitch = "desktop_connect_quick"
    const val Change = "desktop_connect_change"
}
