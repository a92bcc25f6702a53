package com.veldario.vpn.ui.wing.guest

/** A gradient a guest part can be painted with. */
sealed interface GuestGradient {
    /**
     * Three colour stops, top to bottom.
     */
    class Iris(val top: Long, val mid: Long, val bottom: Long) : GuestGradient
    class Blush(val color: Long) : GuestGradient
}
