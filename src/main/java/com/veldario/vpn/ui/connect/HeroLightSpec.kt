package com.veldario.vpn.ui.connect

import com.veldario.vpn.ui.design.HxTone

/** Target tone, level and optional pulse period for the hero light. */
data class HeroLightSpec(
    val tone: HxTone,
    val level: Float,
    val pulseMillis: Int?,
)
