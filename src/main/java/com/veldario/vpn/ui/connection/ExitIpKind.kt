package com.veldario.vpn.ui.connection

/** What the exit-IP row shows right now. */
enum class ExitIpKind {
    /** The exit IP is not known yet. */
    Checking,

    /** We hold an egress IP for the session. */
    Shown,

    /** The egress IP could not be determined. */
    Unavailable,
}
