package com.veldario.vpn.ui.wing.guest

/** A group of layers rotated about a pivot, optionally driven by a joint. */
class GuestGroup(
    /** The joint this group animates by, or null for a static group. */
    val joint: GuestJoint?,
    val pivotX: Float,
    val pivotY: Float,
    /** A fixed tilt beneath any joint motion, degrees. */
    val rotate: Float,
    val children: List<GuestLayer>,
) : GuestLayer
