package com.veldario.vpn.ui.wing.guest

/** One shaded part over the base line art: its path, fill colour and offset. */
class GuestShade(
    val path: String,
    val color: Long,
    val dx: Float = 0f,
    val dy: Float = 0f,
)
