package com.veldario.vpn.ui.wing.guest

/** A stroked path with its colour, width and alpha. */
class GuestLine(
    val path: String,
    val color: Long,
    val width: Float,
    val alpha: Float = 1f,
) : GuestLayer
