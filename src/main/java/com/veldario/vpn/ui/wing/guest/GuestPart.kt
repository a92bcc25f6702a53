package com.veldario.vpn.ui.wing.guest

// A filled path layer with optional shading and an outline.
class GuestPart(
    val path: String,
    val fill: Long,
    val shades: List<GuestShade> = emptyList(),
    val line: Float = 1.35f,  // outline width
    val lineColor: Long = GUEST_LINE, // outline colour
) : GuestLayer
