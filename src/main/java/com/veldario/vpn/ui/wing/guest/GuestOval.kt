package com.veldario.vpn.ui.wing.guest

// An ellipse layer: centre, radii, colour and alpha, with an optional gradient.
class GuestOval(
    val cx: Float, val cy: Float, val rx: Float, val ry: Float,
    val color: Long, val alpha: Float = 1f,
    val gradient: GuestGradient? = null,
    // Stroke width; 0 for a filled ellipse.
    val line: Float = 0f,
) : GuestLayer
