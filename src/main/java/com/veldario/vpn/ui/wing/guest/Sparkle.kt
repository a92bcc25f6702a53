package com.veldario.vpn.ui.wing.guest

import androidx.compose.ui.graphics.Color

/** One twinkle: its place, size, phase delay and colour. */
internal class Sparkle(val x: Float, val y: Float, val size: Float, val delay: Float, val ink: Color)
