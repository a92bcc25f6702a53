/*
 * Two modes a speed test can run in: ping or speed.
 */
package com.veldario.vpn.ui.screens

enum class SpeedTestMode {
    Ping,
    Speed,
}
