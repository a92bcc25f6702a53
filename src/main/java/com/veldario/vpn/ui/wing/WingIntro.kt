package com.veldario.vpn.ui.wing

/**
 * One-shot guard for the intro: only the first [claim] returns true until
 * [resetForTest] is called.
 */
object WingIntro {
    /**
     * Volatile, so a claim made on one thread is seen by reads on other threads.
     */
    @Volatile
    private var played = false

    fun claim(): Boolean {
        if (played) return false
        played = true
        return true
    }

    fun resetForTest() {
        played = false
    }
}
