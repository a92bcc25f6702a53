package com.veldario.vpn.platform

/** Tracks whether a text field currently holds focus. */
object DesktopInput {
    /**
     * Volatile so a write from one thread is seen by readers on other threads without locking.
     */
    @Volatile
    var textFieldFocused: Boolean = false
}
