/*
 * Holds the fixed string tags for the renewal handoff screen's actions, phases and panels, one
 * constant each, all sharing the renew_handoff_ prefix so they stay distinct from the renew
 * screen's renew_ tags.
 */
package com.veldario.vpn.ui.renew

object RenewHandoffTags {
    const val Telegram = "renew_handoff_telegram"
    const val Website = "renew_handoff_website"
    const val Wallet = "renew_handoff_wallet"
    const val Wing = "renew_handoff_wing"
    const val Checking = "renew_handoff_checking"
    const val Renewed = "renew_handoff_renewed"
    const val NotYet = "renew_handoff_not_yet"
    const val Done = "renew_handoff_done"
    const val CheckAgain = "renew_handoff_check_again"
    const val CheckRenewal = "renew_handoff_check_renewal"
    const val Close = "renew_handoff_close"
    const val Waiting = "renew_handoff_waiting"
}
