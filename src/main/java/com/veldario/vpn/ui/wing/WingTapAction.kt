package com.veldario.vpn.ui.wing

/** What tapping the Wing currently performs. */
enum class WingTapAction {
    /**
     * Adding a constant breaks compilation of any exhaustive when expression over this enum.
     */
    Connect, Retry, Disconnect, Cancel, AddSubscription, ChooseLocation, None,
}
