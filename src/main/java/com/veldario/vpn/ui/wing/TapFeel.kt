package com.veldario.vpn.ui.wing

/** How a tap on the Wing feels: engaging, releasing or redirecting each get their own haptic. */
enum class TapFeel { Engage, Redirect, Release }
