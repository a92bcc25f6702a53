package com.veldario.vpn.core.data

/**
 * Recognizer for the non-fatal NullPointerException raised by the AWT tray-menu
 * peers in `sun.awt.windows`. Only an NPE whose top stack frame belongs to one of
 * the known peer classes counts as benign; anything else is not matched.
 */
object AwtPeerRace {

    const val MESSAGE = "ignored AWT tray menu race (non-fatal)"

    private val PEER_CLASSES = setOf(
        "sun.awt.windows.WTrayIconPeer",
        "sun.awt.windows.WPopupMenuPeer",
        "sun.awt.windows.WMenuItemPeer",
    )

    /**
     * Only the top frame is inspected. An NPE raised deeper in a peer, or wrapped as a cause, does
     * not match.
     */
    fun isBenign(throwable: Throwable): Boolean =
        throwable is NullPointerException &&
            throwable.stackTrace.firstOrNull()?.className in PEER_CLASSES
}
