package com.veldario.vpn.ui.screens

/**
 * Declaration order gives Ping ordinal 0 and Speed 1.
 */
internal enum class SpeedTestMode {
    Ping,
    Speed,
}
