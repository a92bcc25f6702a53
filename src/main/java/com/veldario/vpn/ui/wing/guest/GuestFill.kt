package com.veldario.vpn.ui.wing.guest

/** A filled path in a single colour and alpha. */
class GuestFill(
    val path: String,
    val color: Long,
    val alpha: Float = 1f,
) : GuestLayer
