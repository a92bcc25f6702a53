/*
 * Holds the string tags for the renew screen: fixed constants share the renew_ prefix, and options
 * get per-id tags.
 */
package com.veldario.vpn.ui.renew

object RenewTags {
    const val Telegram = "renew_telegram"
    const val Website = "renew_website"
    const val Hero = "renew_hero"
    const val Steps = "renew_steps"

    /** "Still waiting" panel. */
    const val Waiting = "renew_waiting"

    /** Check-renewal action. */
    const val Check = "renew_check"
    const val Wallet = "renew_wallet"

    /**
     * Builds one tag per option id, so id "a1" gives "renew_option_a1".
     */
    fun option(id: String) = "renew_option_$id"
}
