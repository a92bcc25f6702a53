package com.veldario.vpn.ui.connection

/** What the main action does when tapped. */
enum class ConnectTapAction {
    /**
     * Adding a value forces every exhaustive when over this enum to handle it.
     */
    Connect, Disconnect, Cancel, Retry,
    AddSubscription, ChooseLocation, Renew,
    OpenHelp, OpenVpnSettings,
    OpenNetworkSettings,
    RefreshAndRetry,
    /** The tap changes nothing. */
    None,
}
