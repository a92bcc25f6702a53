package com.veldario.vpn.ui.globe

/** A globe point on screen: pixel position and how far it faces the viewer (above 0 is the front). */
class Projected(val x: Float, val y: Float, val facing: Float)
