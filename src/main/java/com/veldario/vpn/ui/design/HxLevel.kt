package com.veldario.vpn.ui.design

/** Elevation levels, from Ground up. */
enum class HxLevel { Ground, Raised, High, Highest }
