package com.veldario.vpn.ui.wing

/** A tap on the Wing: a11y label (nullable), haptic feel and the action to run. */
class WingTap(
    val label: String?,
    val feel: TapFeel,
    val onTap: () -> Unit,
)
