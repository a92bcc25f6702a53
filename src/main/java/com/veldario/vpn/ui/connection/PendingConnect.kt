package com.veldario.vpn.ui.connection

/**
 * A connect that is running but hasn't reached the engine yet.
 */
enum class PendingConnect {
    /** A server is being chosen. */
    Choosing,

    /** The connection is being prepared. */
    Preparing,
}
