package com.veldario.vpn.ui.wing.guest

/** Plane seat, in box space. */
internal const val SEAT_X = 100f
/**
 * Vertical seat coordinate, measured in the same box space as SEAT_X.
 */
internal const val SEAT_Y = 208f

/** Guest artwork height. */
internal const val GUEST_HEIGHT = 280f

/** Guest line colour, #FF5B3B31. */
internal const val GUEST_LINE = 0xFF5B3B31L
