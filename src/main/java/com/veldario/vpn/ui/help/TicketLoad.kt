package com.veldario.vpn.ui.help

/**
 * Where the host's fetch of a ticket stands.
 */
enum class TicketLoad {
    /** In flight. */
    Loading,

    /** Fetched from the server. */
    Loaded,

    /** The fetch failed. */
    Failed,

    /** The server could not be reached. */
    Offline,
}
